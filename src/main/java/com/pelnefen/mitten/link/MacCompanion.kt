/*
 * Registers a Bluetooth MAC address as a single companion device through CompanionDeviceManager,
 * then watches for its presence. The order is: associate builds the request, the system dialog is
 * launched from onAssociationPending, and onAssociationCreated starts observe, rebinds Listener
 * and reports success. Lookups and disassociate find the association by comparing MAC strings
 * case-insensitively. The object holds no state of its own.
 */
package com.pelnefen.mitten.link

import android.app.Activity
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.companion.ObservingDevicePresenceRequest
import android.content.Context
import android.content.IntentSender
import android.os.Build

/**
 * CDM(CompanionDeviceManager) 관리.
 *
 * 맥을 [BluetoothDeviceFilter] 로 단일 기기로 등록하고, 등록된 기기의 존재 감지를 건다.
 * 등록이 끝나면 [Listener] 를 다시 묶는다.
 */
object MacCompanion {

    /**
     * Fetches the system service again on every call instead of caching it.
     */
    private fun cdm(context: Context) =
        context.getSystemService(CompanionDeviceManager::class.java)

    /** 등록된 기기의 AssociationInfo — [bt] 가 null 이거나 없으면 null. */
    fun association(context: Context, bt: String?): AssociationInfo? {
        if (bt == null) return null
        // The first association whose MAC matches wins, ignoring case, so "aa:bb:…" matches
        // "AA:BB:…". An association with no MAC never matches.
        return cdm(context).myAssociations.firstOrNull { it.deviceMacAddress?.toString().equals(bt, true) }
    }

    /**
     * [bt] 맥을 CDM에 단일 기기로 등록 요청한다. 시스템 대화상자는
     * [startIntentSenderForResult]로 띄운다. 끝나면 onDone(성공 시 null, 실패 시 오류 문구).
     */
    fun associate(activity: Activity, bt: String, onDone: (error: String?) -> Unit) {
        val request =
            AssociationRequest.Builder()
                .addDeviceFilter(
                    BluetoothDeviceFilter.Builder()
                        .setAddress(bt)
                        .build(),
                )
                .setSingleDevice(true)
                .build()
        LinkLog.i("CDM 등록 요청 bt=$bt")
        cdm(activity).associate(
            request,
            activity.mainExecutor,
            object : CompanionDeviceManager.Callback() {
                override fun onAssociationPending(intentSender: IntentSender) {
                    // Request code 7 goes to the activity, but the final outcome still arrives
                    // through the callbacks below, which run on the main executor.
                    activity.startIntentSenderForResult(intentSender, 7, null, 0, 0, 0)
                }

                override fun onAssociationCreated(info: AssociationInfo) {
                    LinkLog.i("CDM 등록됨 id=${info.id}")
                    observe(activity, info)
                    // Observation starts before the rebind, and onDone(null) runs only after both.
                    Listener.rebind(activity)
                    onDone(null)
                }

                override fun onFailure(error: CharSequence?) {
                    LinkLog.i("CDM 등록 실패 $error")
                    // A null error is replaced with fixed text, so onDone gets null only on
                    // success.
                    onDone(error?.toString() ?: "등록 실패")
                }
            },
        )
    }

    /**
     * 등록된 기기의 존재 감지를 시작한다. Android 16 이상은 association id 로, 그 아래는 맥 주소로 요청한다.
     * 결과(실패 시 예외 메시지)는 로그로만 남긴다.
     */
    fun observe(context: Context, info: AssociationInfo) {
        // runCatching keeps any exception from the presence request out of the caller's path. The
        // exception is only logged.
        val result = runCatching {
            if (Build.VERSION.SDK_INT >= 36) {
                cdm(context).startObservingDevicePresence(
                    ObservingDevicePresenceRequest.Builder()
                        .setAssociationId(info.id)
                        .build(),
                )
            } else {
                @Suppress("DEPRECATION")
                cdm(context).startObservingDevicePresence(info.deviceMacAddress.toString())
            }
        }
        LinkLog.i("CDM 존재 감지 id=${info.id} ${result.exceptionOrNull()?.message ?: "켬"}")
    }

    /** 등록 해제. 목록에서 찾아 id로 해제한다. */
    fun disassociate(context: Context, bt: String?) {
        // If bt is null or no association matches, nothing is disassociated.
        val info = association(context, bt)
        if (info != null) {
            LinkLog.i("CDM 등록 해제 id=${info.id}")
            cdm(context).disassociate(info.id)
        }
    }
}
