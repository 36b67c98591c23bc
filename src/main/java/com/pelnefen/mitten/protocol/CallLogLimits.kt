/*
 * Holds two compile-time constants, so their values are inlined wherever referenced.
 */
package com.pelnefen.mitten.protocol

/** Bounds for the call log: at most [MAX] entries, spanning [DAYS] days. */
object CallLogLimits {
    const val MAX = 200
    const val DAYS = 30
}
