/*
 * Result of handling a notification: post a NotifPosted body, hand on an OtpBody code, or skip
 * with a reason.
 */
package com.pelnefen.mitten.protocol

// 通知处理结果：上报 / 验证码 / 跳过
sealed interface NotifDecision {
    data class Post(
        val body: NotifPosted,
        val lastTime: Long? = null,
        val fromSelf: Boolean = false,
        val history: Boolean = false,
    ) : NotifDecision
    data class Code(val body: OtpBody) : NotifDecision
    data class Skip(val reason: String) : NotifDecision
}
