/*
 * Sends one install-count request in the background, while UsageQuery.pingDue decides whether one
 * is due. maybeSend records a pairing signal and lets only one worker thread run at a time. That
 * thread repeats send until no new signal has arrived in the meantime. send reads sentAt and
 * failedAt from the "stats" preferences for the due check. It then stores sentAt and clears
 * failedAt on success, or stores failedAt on any failure.
 */
package com.pelnefen.mitten.stats

import android.content.Context
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.UsageQuery
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

// 설치 수 핑.
// 판단(언제 보낼지)은 공용 UsageQuery, 여기는 "한 번 보내는 것"만

object StatsPing {

    private const val PREFS = "stats"

    // 이번 런치 보냈는지
    private val sentThisProcess = AtomicBoolean(false)

    // 동시 실행 방지 (페어링 직후 + 포그라운드가 겹쳐도 한 번만)
    private val running = AtomicBoolean(false)

    val enabled: Boolean get() = UsageQuery.pingEnabled("", "https://mitten.example/u/android.json")

    // 진입점: 포그라운드 복귀·페어링 직후. 백그라운드라 UI 멈춤 없음
    fun maybeSend(context: Context, justPaired: Boolean = false) {
        if (!enabled) {
            return
        }
        if (justPaired) {
            // The flag is raised before the running check, so a signal that arrives while a worker
            // is busy is not lost, and that worker's loop sends once more.
            pairedPending.set(true)
        }
        if (!running.compareAndSet(false, true)) {
            return
        }
        val appContext = context.applicationContext
        thread(isDaemon = true, name = "stats-ping") {
            try {
                do {
                    // getAndSet clears the flag as it reads it, so each signal reaches send once.
                    send(appContext, justPairedNow = pairedPending.getAndSet(false))
                } while (pairedPending.get()) // 실행 중 새 신호 들어오면 한 번 더
            } finally {
                running.set(false)
                // A signal that came after the loop's last check, while running was still set,
                // gets its own run.
                if (pairedPending.get()) maybeSend(appContext)
            }
        }
    }

    // 페어링이 방금 됐다는 대기 신호
    private val pairedPending = AtomicBoolean(false)

    private fun send(context: Context, justPairedNow: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val due = UsageQuery.pingDue(
            firstThisProcess = !sentThisProcess.get(),
            sentAt = prefs.getLong("sentAt", 0),
            now = now,
            failedAt = prefs.getLong("failedAt", 0L),
            justPaired = justPairedNow
        )
        if (!due) {
            return
        }
        // This is set before the request, so even a failed attempt ends the first-this-process
        // case, and later attempts are judged by failedAt.
        sentThisProcess.set(true)
        runCatching {
            val url = URL(UsageStats.feedUrl(context, ""))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.useCaches = false
            try {
                val code = conn.responseCode
                // Any status other than 200 throws and is recorded as failedAt; the body is read
                // and then discarded.
                if (code != 200) {
                    error("HTTP $code")
                }
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }.onSuccess {
            prefs.edit()
                .putLong("sentAt", now)
                .remove("failedAt")
                .apply()
            LinkLog.i("STATS 보냄")
        }.onFailure { e ->
            prefs.edit().putLong("failedAt", now).apply()
            LinkLog.i("STATS 실패 ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
