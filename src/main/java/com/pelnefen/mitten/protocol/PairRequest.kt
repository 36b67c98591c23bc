package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * Pairing request carrying a [token], a [cert] and a [name].
 */
@Serializable data class PairRequest(
    val token: String,
    val cert: String,
    val name: String,
)
