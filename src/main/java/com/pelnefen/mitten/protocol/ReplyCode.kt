/*
 * String outcome codes; OFFLINE, TIMEOUT and SEND_FAILED have the same values as RingCode's.
 */
package com.pelnefen.mitten.protocol

object ReplyCode {
    const val OFFLINE = "offline"
    const val TIMEOUT = "timeout"
    const val NOT_FOUND = "not_found"
    const val NO_REPLY_ACTION = "no_reply_action"
    const val SEND_FAILED = "send_failed"
}
