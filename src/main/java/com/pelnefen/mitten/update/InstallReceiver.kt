/*
 * Receives the PackageInstaller status broadcast for an update session and hands it to
 * UpdateInstaller. Results for any session other than the current one are dropped. A
 * pending-user-action status passes the system confirmation intent to onConfirm. Every other
 * status, success included, goes to onResult together with the installer's message.
 */
package com.pelnefen.mitten.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.pelnefen.mitten.link.LinkLog

// 설치 결과 받는 곳.
// 실제 처리는 UpdateInstaller 가 함
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // LinkLog is set up first, because the broadcast can be the first code to run in the
        // process.
        LinkLog.init(context)
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        // A missing session id reads as -1, and a missing status counts as failure.
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)

        // 지금 세션 결과가 아니면 상태 안 건드림
        if (!UpdateInstaller.current(id)) {
            return
        }

        when (status) {
            // 사용자 확인 창이 필요함
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm =
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                if (confirm != null) {
                    UpdateInstaller.onConfirm(context, confirm)
                } else {
                    UpdateInstaller.onResult(context, PackageInstaller.STATUS_FAILURE, "설치 창 없음")
                }
            }

            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                UpdateInstaller.onResult(context, status, message)
            }
        }
    }
}
