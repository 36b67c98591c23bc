package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** Carries the token for a transfer's bytes. */
@Serializable
data class FileData(val token: String)
