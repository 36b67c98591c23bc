/*
 * Serializable avatar record pairing a hash with an image string, plus companion size constants.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NotifAvatar(
    val hash: String,
    val image: String,
) {
    companion object {
        const val SIDE = 128
        const val MAX_BYTES = 48 * 1024
    }
}
