package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** Successful pairing reply carrying a [name]. */
@Serializable data class PairOk(val name: String)
