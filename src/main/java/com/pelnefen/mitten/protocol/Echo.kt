/*
 * Caps text echoed back to the peer by code point count, so surrogate pairs are never split.
 */
package com.pelnefen.mitten.protocol

/**
 * 回显封顶 —— 把对端发来的原字串带回时的最大码点数。
 */
const val MAX_ECHO = 128

/** 字串超上限就截断、尾部标 `…`;短的原样回。 */
fun echoed(text: String): String =
    if (text.codePointCount(0, text.length) > MAX_ECHO) {
        text.substring(0, text.offsetByCodePoints(0, MAX_ECHO)) + "…"
    } else text
