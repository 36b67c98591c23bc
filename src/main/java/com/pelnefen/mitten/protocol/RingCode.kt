/*
 * String outcome codes; NEEDS_ACCESS, BAD_REQUEST and USER_OWNED are the ones ReplyCode lacks.
 */
package com.pelnefen.mitten.protocol

object RingCode {
    const val OFFLINE = "offline"
    const val NEEDS_ACCESS = "needs_access"
    const val BAD_REQUEST = "bad_request"
    const val TIMEOUT = "timeout"
    const val SEND_FAILED = "send_failed"
    const val USER_OWNED = "user_owned"
}
