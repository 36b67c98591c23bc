/*
 * Fixed string values used as the code of a send result; callers compare them by exact text.
 */
package com.pelnefen.mitten.protocol

/** 发送短信结果的 code 取值。 */
object SmsSendCode {
    const val TOO_LONG = "too_long"
    const val GROUP = "group"
    const val NO_ADDRESS = "no_address"
    const val NO_SERVICE = "no_service"
    const val NO_PERMISSION = "no_permission"
    const val TIMEOUT = "timeout"
}
