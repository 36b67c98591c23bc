/*
 * Fetches the Android release description and stores its raw JSON in the "update" preferences.
 * cached returns that release only when it is newer than this build. refreshInBackground runs
 * checkIfDue on one daemon thread at a time, and it bumps nudge whenever a check was actually
 * attempted. checkNowOnce and macVersionSeen set forceNext, so the next checkIfDue skips the
 * interval test. checkIfDue is synchronized, so the blocking refresh and a background run never
 * fetch at the same time. It records checkedAt on success, or failedAt on any failure, for the
 * next due decision.
 */
package com.pelnefen.mitten.update

import android.content.Context
import android.os.Build
import com.pelnefen.mitten.BuildConfig
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.AndroidRelease
import com.pelnefen.mitten.protocol.AppUpdateRules
import com.pelnefen.mitten.protocol.UsageQuery
import com.pelnefen.mitten.stats.UsageStats
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow

// 자동 업데이트 확인.
//
// 사이트에서 android.json 을 받고, 실패가 retryDirect 에 맞으면 R2 에서 바로 받음.
// 받은 내용은 prefs 에 두고 `cached` 로 읽음
object UpdateCheck {

    private const val PREFS = "update"

    // 이번 프로세스 첫 검사인지
    private val checkedThisProcess = AtomicBoolean(false)
    // 맥 버전 때문에 넛지를 이미 올렸는지 (프로세스 내)
    private val nudged = AtomicBoolean(false)

    // 다음 검사를 간격 무시하고 한 번 태우기
    private val forceNext = AtomicBoolean(false)

    // 동시 실행 방지
    private val running = AtomicBoolean(false)

    // 검사했거나 바로 확인이 필요할 때 올라가는 신호
    val nudge = MutableStateFlow(0)

    val enabled: Boolean get() = "https://mitten.example/u/android.json".isNotEmpty()

    fun cached(context: Context): AndroidRelease? {
        if (!enabled) {
            return null
        }
        val body = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("json", null) ?: return null
        // A cache that is unparsable or not newer than build 550 on this SDK level gives null.
        return AppUpdateRules.parse(body)
            ?.takeIf { AppUpdateRules.isNewer(it, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT) }
    }

    // 그 자리서 검사하고 받아둔 결과를 줌 (IO)
    fun refresh(context: Context): AndroidRelease? {
        if (!enabled) {
            return null
        }
        // This blocks on the network on the caller's thread. The result still comes from the cache
        // when the check was not due or failed.
        checkIfDue(context)
        return cached(context)
    }

    // 백그라운드로 검사하고 즉시 반환
    fun refreshInBackground(context: Context) {
        // While a check is running, the call is dropped, not queued. A forceNext set by
        // checkNowOnce stays set and applies to the next run.
        if (!enabled || !running.compareAndSet(false, true)) {
            return
        }
        val appContext = context.applicationContext
        thread(isDaemon = true, name = "update-check") {
            try {
                // checkIfDue returns true after failed attempts too, so listeners are nudged after
                // every real attempt.
                if (checkIfDue(appContext)) {
                    // 검사했으면 넛지 올림
                    nudge.value = nudge.value + 1
                }
            } finally {
                running.set(false)
            }
        }
    }

    // 간격 무시하고 한 번 바로 확인
    fun checkNowOnce(context: Context) {
        if (!enabled) {
            return
        }
        forceNext.set(true)
        refreshInBackground(context)
    }

    // 간격이 됐거나 강제일 때만 검사. 검사했으면 true
    @Synchronized
    private fun checkIfDue(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val firstThisProcess = checkedThisProcess.compareAndSet(false, true)
        // getAndSet consumes the flag, so one force covers exactly one check.
        val force = forceNext.getAndSet(false)

        if (!force && !UsageQuery.pingDue(
                firstThisProcess = firstThisProcess,
                sentAt = prefs.getLong("checkedAt", 0L),
                now = now,
                failedAt = prefs.getLong("failedAt", 0L)
            )
        ) {
            return false
        }

        // If building the query URL throws, the bare feed URL is used instead.
        val url = runCatching { UsageStats.feedUrl(context, "https://mitten.example/u/android.json") }
            .getOrDefault("https://mitten.example/u/android.json")
        // The direct URL is tried only when retryDirect accepts the status; non-HTTP errors pass a
        // null code. Otherwise the original error propagates to getOrElse and becomes null.
        val body = runCatching { fetch(url) }
            .recoverCatching { e ->
                if ("https://r2-bucket.example/android.json".isEmpty()
                    || !AppUpdateRules.retryDirect((e as? HttpStatus)?.code)
                ) {
                    throw e
                }
                LinkLog.i("UPDATE 사이트 확인 실패 ${e.javaClass.simpleName}: ${e.message} → R2 에서 바로")
                fetch("https://r2-bucket.example/android.json")
            }
            .getOrElse { e ->
                // 실패는 로그만 남기고 다음 때 다시
                LinkLog.i("UPDATE 확인 실패 ${e.javaClass.simpleName}: ${e.message}")
                null
            }

        // A body that fails to parse is treated as a failure: the old json is kept and failedAt is
        // set.
        val release = body?.let { AppUpdateRules.parse(it) }
        if (release != null) {
            prefs.edit()
                .putString("json", body)
                .putLong("checkedAt", now)
                .remove("failedAt")
                .apply()
            LinkLog.i("UPDATE 확인 서버=${release.version}(${release.build}) 앱=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})")
        } else {
            if (body != null) {
                LinkLog.i("UPDATE 확인 실패: android.json 을 읽지 못함")
            }
            prefs.edit().putLong("failedAt", now).apply()
        }
        return true
    }

    private fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.useCaches = false
        return try {
            val code = conn.responseCode
            if (code == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                throw HttpStatus(code)
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Carries the status code so the fallback decision can read it.
     */
    private class HttpStatus(val code: Int) : Exception("HTTP $code")

    // 맥이 폰보다 새 버전이면 프로세스당 한 번 바로 확인하도록 넛지
    fun macVersionSeen(macApp: String) {
        if (!enabled) {
            return
        }
        /**
         * A null comparison counts as 0, so it returns here just like an equal or older mac
         * version.
         */
        if ((AppUpdateRules.compareVersions(macApp, BuildConfig.VERSION_NAME) ?: 0) <= 0) {
            return
        }
        if (!nudged.compareAndSet(false, true)) {
            return
        }
        LinkLog.i("UPDATE 맥이 더 새 버전 맥=$macApp 폰=${BuildConfig.VERSION_NAME} → 바로 확인")
        /**
         * Only flags and signals here; the check itself runs when refresh or refreshInBackground
         * is next called.
         */
        forceNext.set(true)
        nudge.value = nudge.value + 1
    }
}
