/*
 * Carries one posted notification as a serializable message: the core fields are required, while
 * call, conversation, action and SMS thread details are optional and default to null or false.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, so minimal payloads still parse.
 */
@Serializable
data class NotifPosted(
    val key: String, val pkg: String, val app: String,
    val title: String, val text: String, val postTime: Long,
    val sub: String? = null,
    val conversation: Boolean = false,
    val replyable: Boolean = false,
    val icon: String? = null,
    val group: Boolean = false,
    val kind: String? = null,              // KIND_CALL = 来电；KIND_MISSED_CALL = 未接来电
    val callState: String? = null,         // 来电：CALL_RINGING / CALL_ACTIVE
    val callStart: Long? = null,           // 来电：通话开始时间
    val actions: List<String>? = null,     // 快捷操作，如 ACTION_CALLBACK
    val messages: List<PostedMessage>? = null,  // 会话消息列表
    val number: String? = null,            // 来电 / 未接：号码
    val roomAvatar: String? = null,        // 会话头像，与 icon 区分
    val smsThread: Long? = null,           // 短信会话 thread_id
    val seq: Long? = null,
) {
    /**
     * The kind, callState and actions fields hold these plain strings rather than enums, so
     * unrecognized values still decode.
     */
    companion object {
        const val KIND_CALL = "call"
        const val KIND_MISSED_CALL = "missed_call"
        const val CALL_RINGING = "ringing"
        const val CALL_ACTIVE = "active"
        const val ACTION_CALLBACK = "callback"
    }
}
