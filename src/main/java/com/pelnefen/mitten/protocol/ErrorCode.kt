/*
 * Protocol error codes as dotted strings, two under the pair prefix.
 */
package com.pelnefen.mitten.protocol

/** 대표 에러 코드 (점 표기). */
object ErrorCode {
    const val BAD_TOKEN = "pair.bad_token"
    const val REJECTED = "pair.rejected"
    const val VERSION = "version"
    const val UNSUPPORTED = "unsupported"
}
