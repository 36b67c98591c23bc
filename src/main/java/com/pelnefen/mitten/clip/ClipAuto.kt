/*
 * The accessibility service behind "복사하면 맥으로 자동 보내기". It looks only at copy toasts and
 * taps on copy buttons or menus (@xml/clip_auto_service), never at screen content. When one is seen
 * while the user wants the feature, has consented and the Mac takes clips, it opens
 * ClipSendActivity, which can read the clipboard because it holds focus. Signals right after our
 * own clipboard write, and repeats of the same signal, are dropped. The companion holds the
 * switch state the home screen reads and writes.
 */
package com.pelnefen.mitten.clip

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelnefen.mitten.R
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.ClipAutoRules
import com.pelnefen.mitten.protocol.ClipOrigin

/** 다른 앱에서 복사하면 맥으로 자동으로 보낸다(접근성 서비스). */
class ClipAuto : AccessibilityService() {
    /** 직전 복사 신호 시각 — 토스트와 단추 누름이 한 복사에 겹쳐 온다. */
    private var lastSignal = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
        // 동의 버전이 없던 때 켜 둔 설치를 정리한다.
        when (ClipAutoRules.migrateConsent(consentVersion(this), wanted(this), true)) {
            ClipAutoRules.Migrate.RECORD_CONSENT -> recordConsent(this)
            ClipAutoRules.Migrate.CLEAR_WANTED -> setWanted(this, false)
            ClipAutoRules.Migrate.NONE -> Unit
        }
        LinkLog.i("CLIP 자동 감지 연결됨 켜기=${wanted(this)}")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val e = event ?: return
        val copied = when (e.eventType) {
            // 토스트는 알림 상태 변화로 온다.
            AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED -> e.text.any { ClipAutoRules.isCopiedToast(it) }
            AccessibilityEvent.TYPE_VIEW_CLICKED ->
                ClipAutoRules.isCopyLabel(e.contentDescription) || e.text.any { ClipAutoRules.isCopyLabel(it) }
            else -> false
        }
        if (!copied) return
        if (!ClipAutoRules.active(wanted(this), consentVersion(this)) || !ClipLink.ready()) return
        val now = System.currentTimeMillis()
        // 맥에서 받아 우리가 쓴 클립보드, 또는 같은 복사의 두 번째 신호면 그만둔다.
        if (ClipAutoRules.isOwnWrite(now, ClipLink.lastWriteAt) || ClipAutoRules.isRepeatSignal(now, lastSignal)) return
        lastSignal = now
        LinkLog.i("CLIP 복사 감지 ${if (e.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) "단추" else "토스트"}")
        startActivity(ClipSendActivity.intent(this, ClipOrigin.AUTO_PHONE))
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        connected = false
        LinkLog.i("CLIP 자동 감지 끊김")
        super.onDestroy()
    }

    companion object {
        private const val PREFS = "clip"
        private const val KEY_WANTED = "auto.wanted"
        private const val KEY_CONSENT = "auto.consent"

        /** 서비스가 지금 살아서 연결돼 있나. 화면이 읽는 값이라 Compose 상태로 둔다. */
        var connected by mutableStateOf(false)
            private set

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun component(ctx: Context) = ComponentName(ctx, ClipAuto::class.java)

        /** 접근성 설정에서 이 서비스가 켜져 있나. */
        fun serviceOn(ctx: Context): Boolean {
            val on = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            val me = component(ctx)
            return on.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        /** 기록된 동의 버전. 없으면 0. */
        fun consentVersion(ctx: Context): Int = prefs(ctx).getInt(KEY_CONSENT, 0)

        /** 안내 카드에서 동의하면 지금 버전을 적는다. */
        fun recordConsent(ctx: Context) {
            prefs(ctx).edit().putInt(KEY_CONSENT, ClipAutoRules.CONSENT_VERSION).apply()
        }

        /** 켜기를 원하는가 — 서비스가 켜져 있어야 실제로 동작한다. */
        fun wanted(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WANTED, false)

        fun setWanted(ctx: Context, wanted: Boolean) {
            prefs(ctx).edit().putBoolean(KEY_WANTED, wanted).apply()
            LinkLog.i("SETTING 복사 자동 보내기 ${if (wanted) "켬" else "끔"}")
        }

        /** 접근성 설정을 열고, 이 서비스 항목을 강조한 뒤 어디서 켜는지 알려 준다. */
        fun openSettings(ctx: Context) {
            val samsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
            val key = ClipAutoRules.highlightKey(samsung, component(ctx).flattenToString())
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .putExtra(":settings:fragment_args_key", key)
                .putExtra(":settings:show_fragment_args", Bundle().apply { putString(":settings:fragment_args_key", key) })
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { ctx.startActivity(intent) }
                .onFailure { LinkLog.i("CLIP 접근성 설정 열기 실패 ${it.javaClass.simpleName}") }
            Toast.makeText(ctx, ClipAutoRules.settingsHint(samsung, ctx.getString(R.string.clip_auto_label)),
                Toast.LENGTH_LONG).show()
        }
    }
}
