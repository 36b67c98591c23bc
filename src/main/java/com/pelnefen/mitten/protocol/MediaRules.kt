/*
 * Stateless functions that turn playback state codes, action bitmasks and timestamps into display
 * choices, command lists and jump checks; nothing is shared between calls.
 */
package com.pelnefen.mitten.protocol

import kotlin.math.abs

/** 媒体相关的纯逻辑：会话挑选（优先 playing）、actions 位掩码、位置估算、进度跳变判定、封面 artId 哈希。 */
object MediaRules {

    const val STATE_NONE = 0
    const val STATE_STOPPED = 1
    const val STATE_PAUSED = 2
    const val STATE_PLAYING = 3
    const val STATE_ERROR = 7

    /**
     * Only these six bits of the mask are read by actions(); all other bits are ignored.
     */
    private const val ACTION_PAUSE = 1L shl 1
    private const val ACTION_PLAY = 1L shl 2
    private const val ACTION_SKIP_TO_PREVIOUS = 1L shl 4
    private const val ACTION_SKIP_TO_NEXT = 1L shl 5
    private const val ACTION_SEEK_TO = 1L shl 8
    private const val ACTION_PLAY_PAUSE = 1L shl 9

    /** 超出此差值判为进度跳变。 */
    const val JUMP_MS = 2000L

    /** 按 PlaybackState 判 playing：STATE_PLAYING、4-6、8-11。 */
    fun playing(state: Int) = state == STATE_PLAYING || state in 4..6 || state in 8..11

    /** 按 PlaybackState 判「应显示」：排除 none(0)/stopped(1)/error(7)。 */
    fun visible(state: Int) = state != STATE_NONE && state != STATE_STOPPED && state != STATE_ERROR

    /** 优先首个 playing 项，无则取首个可显示项，都没有给 null。 */
    fun pick(states: List<Int>): Int? =
        states.indexOfFirst { playing(it) }.takeIf { it >= 0 }
            ?: states.indexOfFirst { visible(it) }.takeIf { it >= 0 }

    /** 掩码 → 动作名列表；PLAY_PAUSE 同时算作 play 与 pause。 */
    fun actions(mask: Long): List<String> = buildList {
        // The else stops a duplicate play or pause when PLAY_PAUSE is also set; mask 0x230
        // (PLAY_PAUSE, SKIP_TO_NEXT, SKIP_TO_PREVIOUS) gives [play, pause, next, previous].
        if (mask and ACTION_PLAY_PAUSE != 0L) {
            add(MediaCommand.PLAY); add(MediaCommand.PAUSE)
        } else {
            if (mask and ACTION_PLAY != 0L) add(MediaCommand.PLAY)
            if (mask and ACTION_PAUSE != 0L) add(MediaCommand.PAUSE)
        }
        if (mask and ACTION_SKIP_TO_NEXT != 0L) add(MediaCommand.NEXT)
        if (mask and ACTION_SKIP_TO_PREVIOUS != 0L) add(MediaCommand.PREVIOUS)
        if (mask and ACTION_SEEK_TO != 0L) add(MediaCommand.SEEK)
    }

    /** 估算「此刻」的播放位置：播放中按速度从 updateTime 外推到 serverNow，结果夹在 [0, duration] 内；位置为负给 null。 */
    fun position(position: Long, updateTime: Long, serverNow: Long, speed: Float, playing: Boolean, duration: Long?): Long? {
        if (position < 0) return null
        // An updateTime of 0 or less skips extrapolation. Example: position 10000, updateTime
        // 1000, serverNow 4000, speed 1.5 gives 14500, then 12000 if duration is 12000.
        val extrapolated = if (playing && updateTime > 0)
            position + ((serverNow - updateTime) * speed).toLong() else position
        val r = extrapolated.coerceAtLeast(0)
        // A null or non-positive duration means no upper cap.
        return if (duration != null && duration > 0) r.coerceAtMost(duration) else r
    }

    /** 进度跳变判定：按上次位置外推出预期位置，与本次位置相差超过 [JUMP_MS] 即为 true；任一位置缺失给 false。 */
    fun jumped(lastPos: Long?, lastAt: Long, speed: Float, playing: Boolean, pos: Long?, now: Long): Boolean {
        if (lastPos == null || pos == null) return false
        // A paused session keeps the expected position at lastPos. Example: lastPos 5000, lastAt
        // 0, now 3000, speed 1, playing gives 8000; pos 10500 is off by 2500, so true.
        val extrapolated = lastPos + if (playing) ((now - lastAt) * speed).toLong() else 0L
        return abs(pos - extrapolated) > JUMP_MS
    }

    /** 由包名与曲目信息哈希出封面 id；无标题给 null。 */
    fun artId(pkg: String, title: String?, artist: String?, album: String?): String? =
        if (title != null) NotifHash.k("$pkg|$title|${artist.orEmpty()}|${album.orEmpty()}") else null
}
