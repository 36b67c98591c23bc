/*
 * Notification listener service that passes posted and removed notifications to NotifBridge and,
 * on connecting, starts file logging and asks ConnectionService to run. The companion exposes the
 * live instance, checks whether listener access is granted, and rebinds the listener. A rebind
 * while connected is done in two steps: rebind sets a flag and unbinds, then
 * onListenerDisconnected sees the flag and requests the new binding.
 */
package com.pelnefen.mitten.link

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.pelnefen.mitten.notif.NotifBridge

/**
 * 알림 리스너. 연결되면 로그를 열고 ConnectionService 와 NotifBridge 를 깨운다.
 */
class Listener : NotificationListenerService() {

    override fun onListenerConnected() {
        // Set first, so current() returns this instance while the startup calls below run.
        instance = this
        LinkLog.init(this)
        LinkLog.i("LISTENER 연결됨")
        ConnectionService.ensureRunning(this, "리스너")
        NotifBridge.listenerConnected(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap?) {
        NotifBridge.posted(this, sbn, rankingMap)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap?) {
        // Only the notification key is passed on removal.
        NotifBridge.removed(sbn.key)
    }

    override fun onListenerDisconnected() {
        instance = null
        LinkLog.i("LISTENER 끊김")
        if (rebindPending) {
            // Cleared before rebinding, so each rebind request causes one rebind and a later
            // unrelated disconnect does not.
            rebindPending = false
            requestRebind(component(this))
        }
    }

    companion object {
        /**
         * Volatile because it is read through current() from threads other than the service
         * callbacks.
         */
        @Volatile private var instance: Listener? = null
        fun current() = instance

        fun component(context: Context) = ComponentName(context, Listener::class.java)

        fun granted(context: Context): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java)
            return manager.isNotificationListenerAccessGranted(component(context))
        }

        @Volatile private var rebindPending = false

        /** CDM 등록을 반영하도록 리스너를 다시 붙인다. */
        fun rebind(context: Context) {
            val current = instance
            // No live instance to unbind, so binding is requested directly.
            if (current == null) {
                NotificationListenerService.requestRebind(component(context))
                return
            }
            // 살아 있으면 한 번 끊고, onListenerDisconnected 에서 다시 붙인다.
            LinkLog.i("LISTENER 다시 붙이기(CDM 등록 반영)")
            rebindPending = true
            // The unbind ends in onListenerDisconnected, which sees rebindPending and calls
            // requestRebind.
            current.requestUnbind()
        }
    }
}
