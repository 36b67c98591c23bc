/*
 * Mirrors one chosen media session's playback to a remote peer as MediaState, and applies incoming
 * transport and volume commands to the device. start posts startNow to the main looper; startNow
 * registers the active-session listener, then choose picks a controller, moves the callbacks and
 * calls emit, which builds, filters and sends the state through Running.send. All session state is
 * read and written on the main looper only, through posted work and callbacks bound to the main
 * handler. Every path first checks running, so callbacks that arrive after stopNow do nothing.
 */
package com.pelnefen.mitten.link

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelnefen.mitten.notif.AppLabels
import com.pelnefen.mitten.notif.MessageImages
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.MediaCommand
import com.pelnefen.mitten.protocol.MediaRules
import com.pelnefen.mitten.protocol.MediaState
import com.pelnefen.mitten.protocol.MediaVolume
import java.util.Base64
import kotlin.math.abs

/**
 * 미디어 세션 감시 + 제어.
 *
 * 알림 접근이 허용돼 있을 때(startNow)만 MediaSessionManager 를 쥔다.
 * 재생 판단은 MediaRules 에 맡기고, 알림 접근을 나눠 쓰는 부분(Listener.component 등)은
 * Listener 에서 꺼내 온다.
 */
object MediaWatch {
    /**
     * Every session callback and listener is registered with this handler, so choose and emit
     * never run concurrently.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Non-null only between a successful startNow and the next stopNow.
     */
    private var running: Running? = null
    private var controller: MediaController? = null
    private var watched: List<MediaController> = emptyList()
    /**
     * The last state sent and its elapsedRealtime time, compared in emit to drop repeats; cleared
     * on start and stop so the first emit always sends.
     */
    private var last: MediaState? = null
    private var lastAt = 0L

    /** 세션 목록을 다시 읽어 controller 를 고른다. onlyToPlaying 이면 새로 고른 세션이 재생 중이
     *  아닐 때 목록에 남아 있는 지금 세션을 그대로 둔다. 처음 고를 때(controller 가 없다)는
     *  그대로 pick — 멈춤이라도 보여 준다. */
    private fun rechoose(onlyToPlaying: Boolean = false) {
        val r = running ?: return
        choose(activeSessions(r) ?: emptyList(), force = false, onlyToPlaying = onlyToPlaying)
    }

    /** 알림 접근이 허용돼 있을 때만 감시가 붙는다(startNow 안 검사). 재생 중엔 TICK_MS 마다
     *  상태를 다시 살핀다. */
    fun start(context: Context, send: (MediaState, String?) -> Unit) {
        main.post { startNow(context.applicationContext, send) }
    }

    fun stop() {
        main.post { stopNow() }
    }

    private fun startNow(context: Context, send: (MediaState, String?) -> Unit) {
        // Clears any earlier run first, so a second start never leaves a duplicate listener or
        // callback behind.
        stopNow()
        if (!Listener.granted(context)) {
            LinkLog.i("MEDIA 알림 접근 없음 → 미디어 제어 안 함")
            return
        }
        val manager = context.getSystemService(MediaSessionManager::class.java) ?: return
        val r = Running(context, manager, send)
        try {
            manager.addOnActiveSessionsChangedListener(
                sessions, Listener.component(context), main,
            )
        } catch (e: SecurityException) {
            LinkLog.i("MEDIA 세션 못 들음 ${e.javaClass.simpleName}")
            // If registration fails, running stays null, so no later call does anything.
            return
        }
        // Must be set before choose, because choose returns at once while running is null.
        running = r
        last = null
        choose(activeSessions(r) ?: emptyList())
        main.postDelayed(tick, TICK_MS)
    }

    private fun stopNow() {
        val r = running ?: return
        running = null
        main.removeCallbacks(tick)
        // Removal failures are ignored so the controller callbacks are still unregistered below.
        runCatching { r.manager.removeOnActiveSessionsChangedListener(sessions) }
        controller?.unregisterCallback(callback)
        controller = null
        watched.forEach { it.unregisterCallback(others) }
        watched = emptyList()
        last = null
    }

    private fun activeSessions(r: Running): List<MediaController>? = try {
        r.manager.getActiveSessions(Listener.component(r.context))
    } catch (e: SecurityException) {
        LinkLog.i("MEDIA 세션 못 읽음 ${e.javaClass.simpleName}")
        null
    }

    // 세션 하나를 골라 controller 로 삼는다. controller 가 바뀌면 콜백을 옮겨 걸고,
    // 나머지 세션엔 재생 시작만 듣는 콜백을 건다.
    private fun choose(list: List<MediaController>, force: Boolean = true, onlyToPlaying: Boolean = false) {
        if (running == null) return
        // A session with no playback state counts as STATE_NONE; states stays index-aligned with
        // list, so the index from pick maps back through list::get.
        val states = list.map { it.playbackState?.state ?: PlaybackState.STATE_NONE }
        var next = MediaRules.pick(states)?.let(list::get)
        if (onlyToPlaying && next?.playbackState?.let { MediaRules.playing(it.state) } != true) {
            // 새로 고른 세션이 재생 중이 아니면 목록에 남아 있는 지금 세션을 그대로 둔다.
            next = list.firstOrNull { it.sessionToken == controller?.sessionToken } ?: next
        }
        // Compares session tokens, so a new controller object for the same session does not move
        // the callback.
        if (next?.sessionToken != controller?.sessionToken) {
            controller?.unregisterCallback(callback)
            controller = next
            next?.registerCallback(callback, main)
            LinkLog.i("MEDIA 세션 ${next?.packageName ?: "없음"}")
        }
        // The local others shadows the callback field, hence this.others below.
        val others = list.filter { it.sessionToken != next?.sessionToken }
        // Re-registers only when the set of other sessions changes, so repeated choose calls do
        // not stack callbacks.
        if (others.map { it.sessionToken }.toSet() != watched.map { it.sessionToken }.toSet()) {
            watched.forEach { it.unregisterCallback(this.others) }
            watched = others
            others.forEach { it.registerCallback(this.others, main) }
        }
        // Calls from start and the session listener force a send; rechoose passes false, so
        // unchanged state is dropped.
        emit(force)
    }

    // 현재 controller 의 상태를 MediaState 로 만들어 보낸다. 같은 상태는 거르고(위치가 크게
    // 어긋났을 때만 다시 보낸다), 앨범아트는 artId 마다 처음 한 번만 싣는다.
    private fun emit(force: Boolean) {
        val r = running ?: return
        val c = controller
        val playback = c?.playbackState
        val pbState = playback?.state ?: PlaybackState.STATE_NONE
        if (c == null || !MediaRules.visible(pbState)) {
            val state = MediaState(active = false)
            // A hidden or missing session sends active=false once, not on every call.
            if (force || last != state) {
                last = state
                r.send(state, null)
            }
            return
        }
        val meta = c.metadata
        val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        val artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
        val album = meta?.getString(MediaMetadata.METADATA_KEY_ALBUM)
        // A missing duration reads as 0 and, like any non-positive value, becomes null.
        val duration = meta?.getLong(MediaMetadata.METADATA_KEY_DURATION)
            ?.takeIf { it > 0 }
        val playing = MediaRules.playing(pbState)
        // A speed of 0 or below falls back to 1.
        val speed = playback?.playbackSpeed?.takeIf { it > 0f } ?: 1f
        val position = playback?.let {
            MediaRules.position(
                it.position, it.lastPositionUpdateTime, SystemClock.elapsedRealtime(),
                speed, playing, duration,
            )
        }
        val state = MediaState(
            active = true,
            app = c.packageName,
            appLabel = AppLabels.label(r.context, c.packageName),
            title = title, artist = artist, album = album,
            duration = duration, position = position, speed = speed,
            playing = playing,
            actions = MediaRules.actions(playback?.actions ?: 0L),
            mediaId = MediaRules.artId(c.packageName, title, artist, album),
        )
        val now = SystemClock.elapsedRealtime()
        // 위치만 다른 같은 상태는 MediaRules.jumped 가 어긋났다고 볼 때만 보낸다.
        if (!force) {
            val old = last
            if (old != null) {
                // Only position is ignored here; any other field change sends. Example: the same
                // track playing normally has a position that advances as predicted, so jumped is
                // false and nothing goes out.
                val same = old.copy(position = null) == state.copy(position = null)
                if (same && !MediaRules.jumped(
                        old.position, lastAt, old.speed ?: 1f, old.playing,
                        state.position, now,
                    )
                ) return
            }
        }
        last = state
        lastAt = now
        val artId = state.mediaId
        // last keeps the state without art, so the art field never affects the repeat check. The
        // artId is marked sent only after a JPEG is made, so a failed encode is retried on the
        // next emit.
        val payload = if (artId != null && artId !in r.artSent) {
            art(meta)?.also { r.artSent.add(artId) }
                ?.let { state.copy(art = Base64.getEncoder().encodeToString(it)) }
                ?: state
        } else state
        // The package name goes along only with an active state; the inactive send passes null.
        r.send(payload, c.packageName)
    }

    private fun art(meta: MediaMetadata?): ByteArray? {
        val bitmap = meta?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
            ?: return null
        // Any encoding failure yields null, so the state is sent without art.
        return runCatching { MessageImages.jpeg(bitmap, ART_SIDE, ART_BYTES) }.getOrNull()
    }

    /** 받은 미디어 명령을 지금 세션에 적용한다. 바뀐 상태는 세션 콜백이 다시 보내 준다. */
    fun command(m: Envelope) {
        // A body that fails to parse is dropped with no log.
        val cmd = runCatching { m.body(MediaCommand.serializer()) }.getOrNull() ?: return
        // Runs on the main looper so it sees the same controller that choose set.
        main.post {
            val c = controller
            if (c == null) {
                LinkLog.i("MEDIA 명령 ${cmd.action} 버림(세션 없음)")
                return@post
            }
            val t = c.transportControls
            when (cmd.action) {
                "play" -> t.play()
                "pause" -> t.pause()
                "next" -> t.skipToNext()
                "previous" -> t.skipToPrevious()
                "seek" -> cmd.position?.let { t.seekTo(it.coerceAtLeast(0)) }
                else -> {
                    // Returns before the success log, so only applied commands are logged.
                    LinkLog.i("MEDIA 모르는 명령 ${cmd.action}"); return@post
                }
            }
            LinkLog.i("MEDIA 명령 ${cmd.action} pkg=${c.packageName}")
        }
    }

    /** 음량 조절. adjustStreamVolume 은 한 번 호출에 한 칸이라, 같은 방향으로 여러 번
     *  부른다(최대 5번). */
    fun volume(context: Context, m: Envelope) {
        // Unlike command, this runs on the caller's thread and does not need a running watch.
        val delta = runCatching { m.body(MediaVolume.serializer()).delta }.getOrNull() ?: return
        val am = context.getSystemService(AudioManager::class.java) ?: return
        val direction = when {
            delta > 0 -> AudioManager.ADJUST_RAISE
            delta < 0 -> AudioManager.ADJUST_LOWER
            else -> return
        }
        // Example: a delta of -8 gives ADJUST_LOWER five times; a delta of 0 has already returned.
        val steps = minOf(abs(delta), 5)
        // No flags are passed, so no volume UI is requested.
        repeat(steps) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0) }
        LinkLog.i("MEDIA 음량 delta=$delta")
    }

    private val sessions =
        MediaSessionManager.OnActiveSessionsChangedListener { list ->
            choose(list ?: emptyList())
        }

    // 지금 세션이 재생 중이 아니게 되면 다른 세션으로 넘어갈 수 있게 다시 고른다.
    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            // A pause or stop does not drop the session at once: rechoose(true) keeps it unless
            // the new pick is playing.
            if (state != null && MediaRules.playing(state.state)) emit(false) else rechoose(true)
        }

        override fun onMetadataChanged(metadata: MediaMetadata?) = emit(false)

        // The destroyed session is left out of the new list, so a fresh pick is made without the
        // keep rule.
        override fun onSessionDestroyed() = rechoose()
    }

    // 안 고른 세션은 재생 시작만 듣고, 그때 다시 고른다.
    private val others = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            // Only a start of playback matters here; other state changes from sessions not being
            // shown are ignored.
            if (state != null && MediaRules.playing(state.state)) rechoose()
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            val c = controller
            // Re-checks only while playing, and without force, so a drifted position is sent only
            // when jumped reports it.
            if (c?.playbackState?.state?.let { MediaRules.playing(it) } == true) emit(false)
            // Reschedules itself until stopNow removes it.
            main.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Holds the objects for one run. Because artSent lives here, art is sent again after each
     * start.
     */
    private class Running(
        val context: Context,
        val manager: MediaSessionManager,
        val send: (MediaState, String?) -> Unit,
        val artSent: MutableSet<String> = HashSet(),
    )

    /**
     * Period of the position re-check in milliseconds.
     */
    private const val TICK_MS = 15_000L
    /**
     * Side and byte limits passed to MessageImages.jpeg for album art.
     */
    private const val ART_SIDE = 256
    private const val ART_BYTES = 64 * 1024
}
