/*
 * Turns numbers from dial requests into dialable strings. Invalid input becomes null rather than
 * an exception.
 */
package com.pelnefen.mitten.protocol

import java.net.URLDecoder

/**
 * 拨号请求的号码放行规则。
 */
object DialRules {

    /** 号码规整后的最大长度。 */
    const val MAX = 32

    /**
     * 把请求里的号码规整成可拨的串,规整不了就返回 null。放行格式:去掉常见分隔符
     * (空白 / - . ( )),余下只能是数字、*、#,以及开头的 +,长度 1..[MAX],而且至少
     * 一位数字 —— 光一个 `+` 或 `*` 不是号码。
     */
    fun number(raw: String?): String? {
        if (raw == null) return null
        val cleaned = raw.filterNot { it.isWhitespace() || it in "-.()" }
        if (cleaned.isEmpty() || cleaned.length > MAX) return null
        if (cleaned.none { it.isDigit() }) return null
        // Checks each character by position, so "+1 (555) 010-9999" passes as "+15550109999", but
        // a + after index 0, or any letter, rejects the whole string.
        if (cleaned.withIndex().any { (i, c) -> c !in '0'..'9' && c != '*' && c != '#' && !(c == '+' && i == 0) }) return null
        return cleaned
    }

    /** 从 `tel:` URI 拆出号码,不合格返回 null。 */
    fun fromUri(uri: String?): String? {
        if (uri == null || !uri.startsWith("tel:")) return null
        val body = uri.removePrefix("tel:")
        // 先把 + 转义,免得 URL 解码把它变成空格
        val cleaned = runCatching { URLDecoder.decode(body.replace("+", "%2B"), "UTF-8") }.getOrNull()
        return number(cleaned)
    }
}
