/*
 * Defines the fixed snake_case strings carried in FileDone.code, each a compile-time constant
 * matched by exact value.
 */
package com.pelnefen.mitten.protocol

/** Machine codes for [FileDone.code]. */
object FileCode {
    const val AWAY = "away"
    const val BAD_OFFER = "bad_offer"
    const val CANCELLED = "cancelled"
    const val EXPIRED = "expired"
    const val GONE = "gone"
    const val HASH = "hash"
    const val NO_SPACE = "no_space"
    const val TOO_LARGE = "too_large"
    const val WRITE_FAILED = "write_failed"
}
