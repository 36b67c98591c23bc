/*
 * Reads notification-forwarding settings from the "notif" SharedPreferences into a NotifSettings
 * that is cached in a volatile field. Setters write the pref with apply() and then update the
 * cache right away. sending adds a runtime check so that call alerts go out only while PermConsent
 * reports them allowed.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import com.pelnefen.mitten.PermConsent
import com.pelnefen.mitten.protocol.NotifSettings

/**
 * 알림 전송 설정 — 앱별 전송 여부, OTP, 통화 알림.
 *
 * [NotifSettings] 자체는 프로토콜 직렬화 타입이나, 저장 형식은 그쪽 프로퍼티 이름을 타지 않고
 * SharedPreferences 키를 직접 쓴다.
 */
object NotifPrefs {

    private const val PREFS = "notif"
    private const val APP_PREFIX = "app."
    private const val OTP = "otp"
    private const val CALLS = "callAlerts"

    // 매번 SharedPreferences 를 읽지 않으려는 캐시.
    @Volatile private var cached: NotifSettings? = null

    /** 저장된 현재 설정값. */
    fun settings(context: Context): NotifSettings =
        cached ?: synchronized(this) { cached ?: load(context).also { cached = it } }

    /**
     * 실제 전송에 쓸 값. [settings] 와 다른 점은 하나 — 통화 알림은 권한이 살아 있을 때만 켠다.
     * 저장값은 그대로 두고 실제 송출만 끈다.
     */
    fun sending(context: Context): NotifSettings {
        val values = settings(context)
        return if (values.callAlerts && !PermConsent.callsOn(context, true)) {
            values.copy(callAlerts = false)
        } else {
            values
        }
    }

    private fun load(context: Context): NotifSettings {
        // Only Boolean entries under "app." become per-app overrides, with the prefix stripped, so
        // "app.x" = true becomes x to true. The otp and callAlerts values default to true when
        // they are unset.
        val all = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).let { prefs ->
            prefs.all
                .filter { (key, value) -> key.startsWith(APP_PREFIX) && value is Boolean }
                .mapValues { (_, value) -> value as Boolean }
                .mapKeys { (key, _) -> key.removePrefix(APP_PREFIX) }
        }
        val base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return NotifSettings(
            overrides = all,
            otpEnabled = base.getBoolean(OTP, true),
            callAlerts = base.getBoolean(CALLS, true),
        )
    }

    /**
     * The setters are synchronized so that their read-copy-write of cached cannot lose another
     * setter's change. settings() takes the lock only to fill an empty cache, so a first read
     * cannot store an older snapshot over a setter's value. apply() persists in the background
     * while the cache already holds the new value.
     */
    @Synchronized
    fun setApp(context: Context, pkg: String, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(APP_PREFIX + pkg, enabled).apply()
        val current = settings(context)
        // Adding the pair replaces any earlier entry for the same package.
        cached = current.copy(overrides = current.overrides + (pkg to enabled))
    }

    @Synchronized
    fun setOtp(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(OTP, enabled).apply()
        cached = settings(context).copy(otpEnabled = enabled)
    }

    @Synchronized
    fun setCalls(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(CALLS, enabled).apply()
        cached = settings(context).copy(callAlerts = enabled)
    }
}
