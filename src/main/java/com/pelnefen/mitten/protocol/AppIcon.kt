/*
 * Serializable pair of a package name and a png string; the companion fixes SIZE, SMALL_SIZE and a
 * 20 KiB MAX_BYTES.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppIcon(
    val pkg: String,
    val png: String,
) {
    companion object {
        const val SIZE = 96

        const val SMALL_SIZE = 64

        const val MAX_BYTES = 20 * 1024
    }
}
