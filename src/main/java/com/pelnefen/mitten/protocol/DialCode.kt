/*
 * String codes reported back when a dial request fails, one constant per failure reason.
 */
package com.pelnefen.mitten.protocol

/**
 * 拨号错误码 —— 拨号失败时回报的 code。
 */
object DialCode {
    const val DISABLED = "disabled"

    const val NO_PERMISSION = "no_permission"

    const val BAD_NUMBER = "bad_number"

    const val SEND_FAILED = "send_failed"

    const val OFFLINE = "offline"

    const val TIMEOUT = "timeout"
}
