/*
 * Serializable request to act on a notification, identified by its key; action names a behaviour
 * or call action, and digit carries the DTMF key.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

// 通知消息交互动作
@Serializable
data class NotifCallAction(
    val key: String,
    // 行为类 + 通话类
    val action: String, // read / silence / mute / unmute / answer / decline / hangup / dtmf / callback
    val digit: String? = null, // DTMF 按键，仅 action=dtmf
) {
    /**
     * Shared wire strings for action, so sender and receiver compare identical literals.
     */
    companion object {
        const val READ = "read"
        const val SILENCE = "silence"
        const val MUTE = "mute"
        const val UNMUTE = "unmute"
        const val ANSWER = "answer"
        const val DECLINE = "decline"
        const val HANGUP = "hangup"
        const val DTMF = "dtmf"

        const val CALLBACK = "callback"
    }
}
