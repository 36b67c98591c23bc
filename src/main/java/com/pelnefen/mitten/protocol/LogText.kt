/*
 * Escapes log text in one pass; an initial scan returns the input as-is when nothing matches.
 */
package com.pelnefen.mitten.protocol

/** 把写进日志的字符串里不可见的字符（[PeerName.hidden] 判定）转成 `\uXXXX`；没有这类字符时原样返回。 */
object LogText {

    fun line(message: String): String {
        if (message.codePoints().noneMatch(PeerName::hidden)) return message
        val sb = StringBuilder(message.length + 8)
        // %04X only sets a minimum width, so code points above FFFF get more digits.
        message.codePoints().forEach { cp ->
            if (PeerName.hidden(cp)) sb.append("\\u").append("%04X".format(cp)) else sb.appendCodePoint(cp)
        }
        return sb.toString()
    }
}
