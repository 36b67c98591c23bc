/*
 * Sends the recent call log to the Mac as call.log while a session is up. start keeps the
 * application context and the sender, watches the call log provider and queues a first send on one
 * worker thread; each change restarts a one-second debounce and then sends the whole list again.
 * Reading needs both READ_CALL_LOG and the "call_log" consent; without them the body says
 * allowed=false and nothing is read. The list is the newest CallLogLimits.MAX calls within
 * CallLogLimits.DAYS days, typed through InCallRules.logType. Jobs compare the current session with
 * the one they were queued for, so stop or a new start turns pending work into a no-op.
 */
package com.pelnefen.mitten.link

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import com.pelnefen.mitten.BuildConfig
import com.pelnefen.mitten.PermConsent
import com.pelnefen.mitten.protocol.CallLogBody
import com.pelnefen.mitten.protocol.CallLogEntry
import com.pelnefen.mitten.protocol.CallLogLimits
import com.pelnefen.mitten.protocol.InCallRules
import java.util.concurrent.Executors

/**
 * 통화 기록 동기화. 연결되면 최근 통화 목록을 보내고, 기록이 바뀌면 다시 보낸다.
 */
object CallLogSync {

    /** 통화 기록은 직접 배포(direct) 빌드에서만 다룬다. */
    val supported: Boolean = BuildConfig.FLAVOR == "direct"

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "call-log").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var session: Session? = null

    private class Session(val context: Context, val send: (CallLogBody) -> Unit) {
        var observer: ContentObserver? = null
        /** 디바운스 뒤 도는 다시 보내기 — 이 세션이 아직 살아 있을 때만. */
        val flush = Runnable { worker.execute { if (session === this) push(this) } }
    }

    fun start(context: Context, send: (CallLogBody) -> Unit) {
        stop()
        if (!supported) return
        val s = Session(context.applicationContext, send)
        session = s
        val observer = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                main.removeCallbacks(s.flush)
                main.postDelayed(s.flush, DEBOUNCE_MS)
            }
        }
        s.observer = observer
        runCatching {
            s.context.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer)
        }.onFailure { LinkLog.i("CALLLOG 지켜보기 실패 ${it.javaClass.simpleName}") }
        worker.execute { if (session === s) push(s) }
    }

    fun stop() {
        val s = session ?: return
        session = null
        main.removeCallbacks(s.flush)
        s.observer?.let { runCatching { s.context.contentResolver.unregisterContentObserver(it) } }
    }

    private fun push(s: Session) {
        val body = runCatching { read(s.context) }.getOrElse {
            LinkLog.i("CALLLOG 못 읽음 ${it.javaClass.simpleName}")
            return
        }
        LinkLog.i("CALLLOG 보냄 허용=${body.allowed} n=${body.entries.size}")
        s.send(body)
    }

    /** 권한과 동의가 있을 때만 최근 기록을 읽는다. */
    private fun read(context: Context): CallLogBody {
        val granted = context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
        if (!PermConsent.allowed(context, "call_log", granted)) return CallLogBody(allowed = false)
        val since = System.currentTimeMillis() - CallLogLimits.DAYS * DAY_MS
        val entries = ArrayList<CallLogEntry>()
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            ),
            "${CallLog.Calls.DATE} >= ?",
            arrayOf(since.toString()),
            "${CallLog.Calls.DATE} DESC",
        )?.use { c ->
            // Reading stops at MAX kept rows, so rows skipped for their type don't shorten the list.
            while (entries.size < CallLogLimits.MAX && c.moveToNext()) {
                // Types the Mac has no label for (voicemail, blocked and so on) are left out.
                val type = InCallRules.logType(c.getInt(1)) ?: continue
                entries += CallLogEntry(
                    id = c.getLong(0),
                    type = type,
                    date = c.getLong(2),
                    duration = c.getLong(3),
                    number = c.getString(4)?.takeIf { it.isNotEmpty() },
                    name = c.getString(5)?.takeIf { it.isNotBlank() },
                )
            }
        }
        return CallLogBody(allowed = true, entries = entries)
    }

    private const val DEBOUNCE_MS = 1000L
    private const val DAY_MS = 86_400_000L
}
