/*
 * Sends SMS for a remote request and replies with the outcome. send decodes the envelope and
 * queues work on a single worker thread, so sends run one at a time. sendNow checks permission and
 * text, resolves the recipient from an existing thread or a normalized number, then splits and
 * sends the text. A temporary receiver on a per-send action collects one result per part through a
 * latch. The reply carries the thread id and the stored-message position.
 */
package com.pelnefen.mitten.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager

import com.pelnefen.mitten.PermConsent
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.SmsLimits
import com.pelnefen.mitten.protocol.SmsNumber
import com.pelnefen.mitten.protocol.SmsSend
import com.pelnefen.mitten.protocol.SmsSendResult
import com.pelnefen.mitten.protocol.SmsSplit

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * SMS 보내기. 단일 워커 스레드에서 전송하고,
 * sent 인텐트를 받아 실제 전송 성패를 보고한다.
 */
object SmsSender {
    fun allowed(context: Context): Boolean = context.checkSelfPermission(Manifest.permission.SEND_SMS) ==
        PackageManager.PERMISSION_GRANTED

    /** "전송" 권한까지 쥐여야 켜진다. */
    fun active(context: Context) = PermConsent.allowed(context, "sms", allowed(context) && SmsSync.enabled(context))

    private const val ACTION_SENT = "com.pelnefen.mitten.SMS_SENT"
    private const val EXTRA_PART = "part"
    /**
     * Incremented per send so each send gets its own broadcast action and request codes, keeping
     * results from one send out of another.
     */
    private val seq = AtomicInteger()
    private val worker =
        Executors.newSingleThreadExecutor { Thread(it, "sms-send").apply { isDaemon = true } }

    fun send(context: Context, control: Control, m: Envelope) {
        // The application context is kept because the work runs later on the worker thread.
        val appContext = context.applicationContext
        worker.execute {
            val req = runCatching { m.body(SmsSend.serializer()) }.getOrNull()
            val result =
                if (req == null) {
                    LinkLog.i("SMS 보내기 본문 오류")
                    SmsSendResult(false, "send_failed")
                } else {
                    try {
                        sendNow(appContext, req)
                    } catch (e: Exception) {
                        LinkLog.i("SMS 보내기 예외 ${e.javaClass.simpleName}")
                        // Any exception from sendNow still produces a reply, carrying the
                        // requested thread; a body that fails to decode replies with no thread.
                        SmsSendResult(false, "send_failed", req.thread)
                    }
                }
            // The result goes back as a reply to m.id; errors while replying are dropped.
            runCatching { control.send("sms.send.result", SmsSendResult.serializer(), result, m.id) }
        }
    }

    /** 성공 반환값에 기록 위치를 실어 간다. */
    private fun sendNow(context: Context, req: SmsSend): SmsSendResult {
        val kind = if (req.thread != null) "대화" else "새 문자"
        fun fail(code: String, thread: Long? = req.thread): SmsSendResult {
            val t = thread?.let { " t=${SmsSync.t(it)}"}.orEmpty()
            LinkLog.i("SMS 보내기 실패 $kind$t code=$code len=${req.text.length}")
            return SmsSendResult(false, code, thread)
        }

        // Checks run in this order, so missing permission is reported before text problems, and
        // text over 1000 characters is rejected before any address lookup.
        if (!active(context)) return fail("no_permission")
        if (req.text.isBlank()) return fail("send_failed")
        if (req.text.length > SmsLimits.SEND_MAX) return fail("too_long")
        val thread = req.thread
        val address: String
        val threadId: Long?
        if (thread != null) {
            // An existing thread must resolve to exactly one non-blank address: a null lookup
            // gives no_address, two or more addresses give group.
            val addrs = SmsReader.addresses(context, thread) ?: return fail("no_address")
            if (addrs.size > 1) return fail("group")
            address = addrs.singleOrNull()?.takeIf { it.isNotBlank() } ?: return fail("no_address")
            threadId = thread
        } else {
            address = SmsNumber.normalize(req.to ?: return fail("no_address", null)) ?: return fail("no_address", null)
            // If the thread id cannot be obtained it stays null, the message is still sent, and
            // the result carries no thread.
            threadId = runCatching { Telephony.Threads.getOrCreateThreadId(context, address) }.getOrNull()
        }

        val parts = SmsSplit.parts(req.text)
        val seq = seq.incrementAndGet()
        val action = "$ACTION_SENT.$seq"
        // One count per part; results starts at Int.MIN_VALUE to mark parts that have not reported
        // yet.
        val latch = CountDownLatch(parts.size)
        val results = IntArray(parts.size) { Int.MIN_VALUE }
        var stored: String? = null
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val idx = intent.getIntExtra(EXTRA_PART, -1)
                    // Out-of-range or repeated part indexes are ignored, so each part counts down
                    // the latch at most once.
                    if (idx >= 0 && idx < results.size && results[idx] == Int.MIN_VALUE) {
                        results[idx] = resultCode
                        // 기록된 본문의 위치 (uri 마지막 조각 = _id).
                        intent.getStringExtra("uri")?.let { Uri.parse(it).lastPathSegment }
                            ?.toLongOrNull()?.let { stored = "s$it" }
                        // Counting down after writing results and stored lets the worker see both
                        // values once await returns.
                        latch.countDown()
                    }
                }
            }
        // Registered before sending so no result arrives unheard; it is not exported, and the
        // intents are limited to this package.
        context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        try {
            // Request code is seq * 100 + part index, e.g. seq 3, part 2 gives 302; FLAG_MUTABLE
            // lets the sent intent be filled with extras such as the uri read above.
            val pendings =
                List(parts.size) { i ->
                    PendingIntent.getBroadcast(
                        context,
                        seq * 100 + i,
                        Intent(action).setPackage(context.packageName).putExtra(EXTRA_PART, i),
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE,
                    )
                }
            val sm = context.getSystemService(SmsManager::class.java) ?: return fail("send_failed", threadId)
            if (parts.size == 1) {
                sm.sendTextMessage(address, null, parts[0], pendings[0], null)
            } else {
                sm.sendMultipartTextMessage(address, null, ArrayList(parts), ArrayList(pendings), null)
            }
            // Sixty seconds without every part reporting ends as timeout, even if some parts went
            // out.
            if (!latch.await(SmsLimits.SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return fail("timeout", threadId)
            // The first part not reporting RESULT_OK decides the code: no service or radio off map
            // to no_service, anything else to send_failed.
            results.firstOrNull { it != Activity.RESULT_OK }?.let { rc ->
                val code =
                    when (rc) {
                        SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_RADIO_OFF -> "no_service"
                        else -> "send_failed"
                    }
                LinkLog.i("SMS 보내기 결과 조각=${parts.size} 결과=${results.joinToString(",")}")
                return fail(code, threadId)
            }
            // 성공 로그에는 위치만 — 본문(req.text)·번호(address)는 로그에 남기지 않는다.
            val where = threadId?.let { " t=${SmsSync.t(it)}"}.orEmpty()
            LinkLog.i("SMS 보냄 $kind$where 조각=${parts.size} len=${req.text.length} 기록=${stored != null}")
            return SmsSendResult(true, null, threadId, stored)
        } finally {
            // Runs on every return inside try, including early failures; an unregister error is
            // ignored.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
}
