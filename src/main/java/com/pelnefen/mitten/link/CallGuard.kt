/*
 * Silences the incoming ring and mutes the microphone during a call. It keeps enough state in the
 * "call_guard" prefs to undo both, even from a later process. silenceRing saves the ring mode and
 * volume only on the first silence, tries ADJUST_MUTE before volume 0, and schedules restoreRing
 * on the main looper after RING_LIMIT_MS. restoreRing puts the saved values back and clears them.
 * recover runs the same undo when CallService is not bound, and commit keeps each saved flag on
 * disk before the audio changes.
 */
package com.pelnefen.mitten.link

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * 수신 벨을 잠시 끄고 되돌리며, 통화 중 마이크 음소거를 맡습니다.
 */
object CallGuard {

    /**
     * The application context used by limit, which has no context of its own; silenceRing sets it.
     */
    @Volatile private var app: Context? = null

    fun micMute(context: Context, mute: Boolean): Boolean {
        val audio = context.getSystemService(AudioManager::class.java) ?: return false
        // The flag is written before muting and removed only after unmuting, so a crash in between
        // leaves it set and recover unmutes.
        if (mute) prefs(context).edit().putBoolean(MIC, true).commit()
        @Suppress("deprecation")
        audio.setMicrophoneMute(mute)
        if (!mute) prefs(context).edit().remove(MIC).commit()
        // Success is read back from AudioManager, so a request the system ignored returns false.
        val ok = audio.isMicrophoneMute == mute
        LinkLog.i("INCALL 마이크 ${if (mute) "끔" else "켬"} 적용=$ok")
        return ok
    }

    /** 우리가 끈 마이크인지 기억합니다. */
    fun micMutedByUs(context: Context): Boolean = prefs(context).getBoolean(MIC, false)

    /** 수신 벨을 끕니다. 이미 조용하면 그대로 true 입니다. */
    fun silenceRing(context: Context): Boolean {
        val appCtx = context.applicationContext
        app = appCtx
        val audio = appCtx.getSystemService(AudioManager::class.java) ?: return false
        // An already silent ringer returns true without saving state or starting the timer, so a
        // later restoreRing does nothing for it.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            audio.getStreamVolume(AudioManager.STREAM_RING) == 0
        ) {
            LinkLog.i("CALL 벨소리 끔 이미 조용함 mode=${audio.ringerMode}")
            return true
        }
        val prefs = prefs(appCtx)
        // Saving only once means a repeated silence before restore cannot overwrite the original
        // values with silenced ones.
        if (!prefs.getBoolean(SAVED, false)) {
            // 처음 끌 때의 모드와 크기만 저장한다.
            prefs.edit()
                .putBoolean(SAVED, true)
                .putInt(MODE, audio.ringerMode)
                .putInt(VOLUME, audio.getStreamVolume(AudioManager.STREAM_RING))
                .commit()
        }
        // 먼저 음소거를 해 보고, 조용해지지 않으면 크기를 0으로 내린다.
        @Suppress("deprecation")
        var quiet = runCatching {
            // Any exception counts as not quiet, which sends the code to the volume path.
            audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
            isQuiet(audio)
        }.getOrDefault(false)
        // how is "volume" whenever the fallback ran, even when the fallback also failed.
        val how = if (quiet) "mute" else {
            quiet = runCatching {
                audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
                isQuiet(audio)
            }.getOrDefault(false)
            "volume"
        }
        LinkLog.i("CALL 벨소리 끔 ${if (quiet) "ok" else "실패"} how=$how mode=${audio.ringerMode}")
        if (!quiet) {
            // A failed silence undoes any partial change and clears the saved state at once.
            restoreRing(appCtx, "failed")
            return false
        }
        // The old timer is cancelled first, so only one timer is pending and a repeated silence
        // restarts the full 90 second window.
        main.removeCallbacks(limit)
        main.postDelayed(limit, RING_LIMIT_MS)
        PhoneStatus.refresh()
        return true
    }

    /**
     * Silent or vibrate mode, a muted ring stream, or a ring volume of 0 each count as quiet.
     */
    private fun isQuiet(audio: AudioManager): Boolean =
        audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            audio.isStreamMute(AudioManager.STREAM_RING) ||
            audio.getStreamVolume(AudioManager.STREAM_RING) == 0

    /** 저장해 둔 벨 모드와 크기를 되돌립니다. 저장된 것이 없으면 아무것도 하지 않습니다. */
    fun restoreRing(context: Context, why: String) {
        val prefs = prefs(context)
        if (!prefs.getBoolean(SAVED, false)) return
        main.removeCallbacks(limit)
        val audio = context.getSystemService(AudioManager::class.java)
        if (audio != null) {
            // -1 means no saved volume, and the volume step below is skipped unless the value is
            // above 0, e.g. a saved 5 with a current 0 sets 5.
            val volume = prefs.getInt(VOLUME, -1)
            val mode = prefs.getInt(MODE, AudioManager.RINGER_MODE_NORMAL)
            @Suppress("deprecation")
            runCatching {
                // This undoes the ADJUST_MUTE path, which leaves the stored volume unchanged.
                audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
            }
            if (audio.ringerMode != mode) runCatching { @Suppress("deprecation") audio.ringerMode = mode }
            if (volume > 0 && audio.getStreamVolume(AudioManager.STREAM_RING) != volume) {
                runCatching { audio.setStreamVolume(AudioManager.STREAM_RING, volume, 0) }
            }
            val modeOk = audio.ringerMode == mode
            val volOk = audio.getStreamVolume(AudioManager.STREAM_RING) == volume
            LinkLog.i("CALL 벨소리 되돌림 why=$why 모드=$modeOk 크기=$volOk")
        }
        // The saved state is cleared even when AudioManager is missing or the restore failed, so
        // each saved state is restored at most once.
        prefs.edit().remove(SAVED).remove(MODE).remove(VOLUME).commit()
        PhoneStatus.refresh()
    }

    /**
     * 통화 서비스가 붙어 있지 않을 때, 지난 프로세스가 남긴 마이크 음소거와 벨 상태를 되돌립니다.
     */
    fun recover(context: Context) {
        // Nothing is undone while CallService is bound.
        if (CallService.bound()) return
        val app = context.applicationContext
        if (micMutedByUs(app)) {
            LinkLog.i("INCALL 지난 프로세스가 끈 마이크 되돌림")
            micMute(app, false)
        }
        restoreRing(app, "recover")
    }

    private const val PREFS = "call_guard"
    private const val MIC = "mic_muted_by_us"
    private const val SAVED = "ring_saved"
    private const val MODE = "ring_mode"
    private const val VOLUME = "ring_volume"

    /** 벨을 끈 뒤 자동으로 되돌리기까지의 시간입니다. */
    const val RING_LIMIT_MS = 90_000L

    /**
     * The timer always runs on the main thread, whatever thread called silenceRing.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * If silenceRing never ran in this process, app is null and the timer does nothing.
     */
    private val limit = Runnable { app?.let { restoreRing(it, "limit") } }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
