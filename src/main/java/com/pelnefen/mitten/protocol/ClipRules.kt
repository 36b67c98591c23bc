/*
 * Holds the clipboard text size rule: text larger than MAX_BYTES in UTF-8 is not sent.
 */
package com.pelnefen.mitten.protocol

/** 클립보드 글자 전송 규칙. */
object ClipRules {

    /** 글자 상한(UTF-8 바이트). 한 제어 메시지에 실린다. */
    const val MAX_BYTES = 1024 * 1024

    enum class Skip { TOO_LARGE }

    /** 보내지 않을 사유, 없으면 null. */
    fun check(text: String): Skip? =
        if (text.encodeToByteArray().size > MAX_BYTES) Skip.TOO_LARGE else null
}
