/*
 * For each broadcast it receives, it starts logging, restarts ConnectionService when any pairing
 * is stored, and passes ACTION_MY_PACKAGE_REPLACED on to UpdateInstaller as well.
 */
package com.pelnefen.mitten.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelnefen.mitten.update.UpdateInstaller

/**
 * 부팅 뒤와 앱 업데이트 뒤에 페어링이 있으면 [ConnectionService]를 다시 띄우는 receiver 입니다.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LinkLog.init(context)
        LinkLog.i("BOOT ${intent.action}")
        // Any stored pairing restarts the service, including one with rejectedByMac set, unlike
        // ShareShortcuts.
        if (PairingStore.load(context) != null) ConnectionService.start(context)
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            UpdateInstaller.onPackageReplaced(context)
        }
    }
}
