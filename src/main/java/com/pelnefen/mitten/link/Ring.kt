/*
 * Reads and changes the phone's ringer mode, ring-stream volume and do-not-disturb state on
 * request from the Mac. apply decodes a PhoneRing envelope on a daemon thread, runs applyNow, logs
 * the outcome and replies with "phone.ring.result" tied to the request id. It then refreshes
 * PhoneStatus. applyNow returns at the first failing axis, so later axes are not touched while
 * changes already made stay in place. read works on its own and reports each axis as null when it
 * cannot be read.
 */
package com.pelnefen.mitten.link

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.PhoneRing
import com.pelnefen.mitten.protocol.PhoneRingResult
import kotlin.concurrent.thread

/**
 * 벨소리 모드·볼륨·방해 금지를 읽고 바꾼다.
 *
 * - **모드** — AudioManager ringer mode.
 * - **볼륨** — 벨소리 스트림 단계.
 * - **방해 금지** — 리스너 세션이 있으면 그쪽으로, 없으면 정책 접근 권한이 있을 때만 바꾼다.
 *
 * 방해 금지는 바꾼 뒤 실제 값을 다시 읽어 확인한다(100ms 간격, 최대 20회).
 */
object Ring {

    /** 현재 벨소리 상태. */
    data class Snapshot(
        /** 현재 모드 "silent"/"vibrate"/"normal". 못 읽으면 null. */
        val ringer: String?,
        /** 벨소리 스트림 볼륨과 최대 단계. 못 읽으면 null. */
        val volume: Int?,
        val max: Int?,
        /** 방해 금지 중인가. 못 읽으면 null. */
        val dnd: Boolean?,
        /** 방해 금지 변경 권한이 있는가. 못 읽으면 null. */
        val policyAccess: Boolean?,
    )

    /** 적용은 됐는데 값이 안 바뀐 경우의 결과 코드. */
    private const val MODE_REVERTED = "send_failed"

    /** 순수 조회. 각 축은 읽을 수 없으면 null. */
    fun read(context: Context): Snapshot {
        // Both services are cast with as?, so a missing service yields null fields instead of
        // throwing.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val ringer = audio?.let {
            when (it.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                AudioManager.RINGER_MODE_NORMAL -> "normal"
                else -> null
            }
        }
        // A missing NotificationManager counts as UNKNOWN, so dnd comes out null.
        val interruption = nm?.currentInterruptionFilter ?: NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        // A maximum of 0 is reported as a null max; any filter other than ALL (priority, alarms,
        // none) counts as DND on.
        return Snapshot(
            ringer = ringer,
            volume = audio?.getStreamVolume(AudioManager.STREAM_RING),
            max = audio?.getStreamMaxVolume(AudioManager.STREAM_RING)?.takeIf { it > 0 },
            // 못 읽는 상태(UNKNOWN)를 켬으로 추측하지 않는다.
            dnd = if (interruption == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) null
            else interruption != NotificationManager.INTERRUPTION_FILTER_ALL,
            policyAccess = nm?.isNotificationPolicyAccessGranted,
        )
    }

    /** 방해 금지 접근 권한이 있는가. */
    fun policyAccess(context: Context): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .isNotificationPolicyAccessGranted

    /**
     * 요청을 적용하고 결과를 "phone.ring.result"로 돌려준다. 데몬 스레드로 넘기고
     * 즉시 돌아온다.
     */
    fun apply(context: Context, control: Control, m: Envelope) {
        // The application context is captured so the worker thread holds no shorter-lived context.
        val appCtx = context.applicationContext
        thread(isDaemon = true, name = "phone-ring") {
            // A body that fails to decode becomes null and yields bad_request, and no log line is
            // written for it.
            val req = runCatching { m.body(PhoneRing.serializer()) }.getOrNull()
            val result = if (req == null) PhoneRingResult(false, "bad_request")
                else try {
                    applyNow(appCtx, req)
                } catch (e: Exception) {
                    // Any other exception maps to send_failed; SecurityExceptions inside applyNow
                    // are already turned into needs_access.
                    LinkLog.i("RING 바꾸기 예외 ${e::class.java.simpleName}")
                    PhoneRingResult(false, "send_failed")
                }
            if (req != null) {
                LinkLog.i(
                    "RING 바꿈 mode=${req.mode ?: "-"} volume=${req.volume ?: "-"} " +
                        "dnd=${req.dnd ?: "-"} " + if (result.ok) "ok" else "code=${result.code}",
                )
            }
            // A send failure is swallowed so the status refresh below still runs.
            runCatching {
                control.send("phone.ring.result", PhoneRingResult.serializer(), result, m.id)
            }
            // 바뀐 상태를 폰 상태에 반영한다.
            PhoneStatus.refresh()
        }
    }

    /** 모드 → 볼륨 → 방해 금지 순서로 적용·확인. */
    private fun applyNow(context: Context, req: PhoneRing): PhoneRingResult {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return PhoneRingResult(false, "send_failed")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // An unknown mode string returns bad_request before anything is changed.
        req.mode?.let { mode ->
            val target = when (mode) {
                "silent" -> AudioManager.RINGER_MODE_SILENT
                "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
                "normal" -> AudioManager.RINGER_MODE_NORMAL
                else -> return PhoneRingResult(false, "bad_request")
            }
            try {
                audio.ringerMode = target
            } catch (e: SecurityException) {
                return PhoneRingResult(false, "needs_access")
            }
            // 조용히 무시된 전환: 정책 접근이 없으면 needs_access, 있는데도 안 바뀌면 send_failed.
            if (audio.ringerMode != target) {
                return if (nm.isNotificationPolicyAccessGranted)
                    PhoneRingResult(false, MODE_REVERTED)
                else PhoneRingResult(false, "needs_access")
            }
        }
        req.volume?.let { raw ->
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_RING)
            // The value is checked against the stream maximum. For example, with max 7, the values
            // 8 and -1 are bad_request, while 0 passes and is raised to the stream minimum, such
            // as 1.
            if (raw !in 0..max) return PhoneRingResult(false, "bad_request")
            // 스트림 최소 볼륨 아래로는 내리지 않는다.
            val target = raw.coerceAtLeast(audio.getStreamMinVolume(AudioManager.STREAM_RING))
            try {
                // flags=0: 시스템 볼륨 표시를 띄우지 않는다.
                audio.setStreamVolume(AudioManager.STREAM_RING, target, 0)
            } catch (e: SecurityException) {
                return PhoneRingResult(false, "needs_access")
            }
        }
        req.dnd?.let { flag ->
            val target = if (flag) NotificationManager.INTERRUPTION_FILTER_PRIORITY
            else NotificationManager.INTERRUPTION_FILTER_ALL
            // 리스너 세션이 있으면 리스너 API로, 없으면 정책 접근 권한이 있을 때만 직접 바꾼다.
            val listener = Listener.current()
            try {
                // The listener path is taken without checking policy access.
                if (listener != null) listener.requestInterruptionFilter(target)
                else if (nm.isNotificationPolicyAccessGranted) nm.setInterruptionFilter(target)
                else return PhoneRingResult(false, "needs_access")
            } catch (e: SecurityException) {
                return PhoneRingResult(false, "needs_access")
            }
            // 실제 값이 원하는 쪽으로 바뀔 때까지 기다린다(켬 = ALL이 아님, 끔 = ALL).
            val reached = { f: Int -> if (flag) f != NotificationManager.INTERRUPTION_FILTER_ALL
                else f == NotificationManager.INTERRUPTION_FILTER_ALL }
            var current = nm.currentInterruptionFilter
            var attempts = 0
            // Polls up to 20 times, 100 ms apart, for roughly 2 seconds in all, blocking this
            // worker thread.
            while (attempts < 20 && !reached(current)) {
                Thread.sleep(100L)
                current = nm.currentInterruptionFilter
                attempts += 1
            }
            if (!reached(current)) {
                LinkLog.i("RING 방해 금지 그대로 filter=$current 원함=${if (flag) "켬" else "끔"}")
                // A DND-on request that never takes effect reports MODE_REVERTED, which is
                // send_failed; a DND-off request that never takes effect reports user_owned.
                return PhoneRingResult(false, if (flag) MODE_REVERTED else "user_owned")
            }
        }
        // Reached only when every requested axis succeeded; a request with all fields null also
        // returns ok.
        return PhoneRingResult(true)
    }
}
