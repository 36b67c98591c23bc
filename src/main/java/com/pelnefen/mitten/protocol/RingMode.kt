/*
 * Three mode strings and the order in which next() cycles through them.
 */
package com.pelnefen.mitten.protocol

object RingMode {
    const val NORMAL = "normal"
    const val VIBRATE = "vibrate"
    const val SILENT = "silent"
    val ALL = listOf(NORMAL, VIBRATE, SILENT)
    /**
     * Steps normal to vibrate to silent and back to normal; null or any unknown string also gives
     * NORMAL, so next("loud") is "normal".
     */
    fun next(mode: String?) = when (mode) {
        NORMAL -> VIBRATE
        VIBRATE -> SILENT
        else -> NORMAL
    }
}
