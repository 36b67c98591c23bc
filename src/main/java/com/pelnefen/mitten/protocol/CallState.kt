package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** Current call state: availability, live mute flag and self-managed mode. */
@Serializable
data class CallState(
    val available: Boolean,
    val muted: Boolean = false,
    val selfManaged: Boolean = false,
)
