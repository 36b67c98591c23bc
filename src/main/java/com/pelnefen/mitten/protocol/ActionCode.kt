/*
 * Compile-time string constants, so they can be used in when branches; each is a distinct
 * lowercase word.
 */
package com.pelnefen.mitten.protocol

/** 动作失败 / 超时的错误码。 */
object ActionCode {
    const val OFFLINE: String = "offline"
    const val NO_PERMISSION: String = "no_permission"
    const val NO_ACTION: String = "no_action"
    const val NOT_FOUND: String = "not_found"
    const val TIMEOUT: String = "timeout"
    const val SEND_FAILED: String = "send_failed"
}
