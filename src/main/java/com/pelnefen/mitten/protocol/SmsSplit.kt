/*
 * Splits message text into parts. Text that fits in one message is returned whole; longer text
 * becomes slices of at most 67 chars, and a slice is shortened when needed so a surrogate pair is
 * never split.
 */
package com.pelnefen.mitten.protocol

/**
 * 短信分段：长度 ≤70 时单条，否则每段 ≤67。
 */
object SmsSplit {
    const val SINGLE = 70
    const val PART = 67

    fun parts(text: String): List<String> {
        if (text.length <= SINGLE) return listOf(text)
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            // For example, a 140-char text gives slices 0..67, 67..134 and 134..140.
            var end = (i + PART).coerceAtMost(text.length)
            // 别把代理对劈开（emoji 等）
            if (end < text.length && text[end - 1].isHighSurrogate()) end--
            out.add(text.substring(i, end))
            i = end
        }
        return out
    }
}
