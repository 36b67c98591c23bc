/*
 * Keeps an install id and an optional beta name in the "usage" preferences. Builds the feed URL,
 * with query values, that both the update check and the stats ping request. Starts both of those
 * from the foreground and pairing hooks. installId creates a random UUID the first time it is
 * used, and feedUrl calls it, so the first feed request also creates the id. The beta name is
 * added to the query only when updates or pings are enabled.
 */
package com.pelnefen.mitten.stats

import android.content.Context
import android.os.Build
import com.pelnefen.mitten.BuildConfig
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.protocol.UsageQuery
import com.pelnefen.mitten.update.UpdateCheck
import java.util.UUID

// 설치 아이디·베타 이름과 피드 URL 쿼리.
// 화면이 앞에 올 때·페어링 뒤에 업데이트 확인과 통계 핑을 띄움

object UsageStats {

    private const val PREFS = "usage"

    private const val KEY_ID = "install_id"

    private const val KEY_NAME = "beta_name"

    // 업데이트 확인이나 통계 핑 중 하나라도 켜져 있을 때만 이름을 실음
    val betaNameEnabled: Boolean get() = UpdateCheck.enabled || StatsPing.enabled

    // 처음 한 번 만들고 들고 있음
    fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_ID, null)
        if (existing != null) {
            return existing
        }
        val fresh = UUID.randomUUID().toString()
        // Later calls find the stored value and return it, so the id stays the same across
        // launches.
        prefs.edit().putString(KEY_ID, fresh).apply()
        return fresh
    }

    fun betaName(context: Context): String {
        // A name that was never set reads as an empty string.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, null) ?: ""
    }

    fun setBetaName(context: Context, name: String) {
        val cleaned = UsageQuery.cleanName(name)
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // When cleanName returns null, any stored name is removed rather than kept.
        if (cleaned == null) {
            editor.remove(KEY_NAME)
        } else {
            editor.putString(KEY_NAME, cleaned)
        }
        editor.apply()
    }

    // 화면이 앞에 옴. 백그라운드 스레드라 UI 막음 없이
    fun onForeground(context: Context) {
        // Both calls only start background work. runCatching logs a throw instead of passing it to
        // the caller, and a throw from the update call means the ping is skipped.
        runCatching {
            UpdateCheck.refreshInBackground(context)
            StatsPing.maybeSend(context)
        }.onFailure { e ->
            LinkLog.i("STATS 화면 앞 확인 실패 ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // 페어링 끝남. 업데이트를 한 번 바로 확인하고 핑을 보냄
    fun onPaired(context: Context) {
        runCatching {
            // Forces the next update check past its interval, and passes the pairing signal on to
            // the ping's due check.
            UpdateCheck.checkNowOnce(context)
            StatsPing.maybeSend(context, justPaired = true)
        }.onFailure { e ->
            LinkLog.i("STATS 페어링 뒤 보내기 실패 ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // 피드 URL 에 설치 아이디·버전·페어링 여부·베타 이름 쿼리를 붙임
    fun feedUrl(context: Context, feedUrl: String): String {
        return UsageQuery.append(
            feedUrl,
            UsageQuery.Values(
                installId = installId(context),
                platform = "android",
                version = BuildConfig.VERSION_NAME,
                build = BuildConfig.VERSION_CODE,
                os = Build.VERSION.SDK_INT.toString(),
                paired = PairingStore.load(context) != null,
                // 베타 이름이 켜 있을 때만 실음
                betaName = if (betaNameEnabled) betaName(context) else null
            )
        )
    }
}
