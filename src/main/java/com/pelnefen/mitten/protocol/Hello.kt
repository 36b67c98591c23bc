package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

// `name` is what to call the other device; `btName` is its Bluetooth name,
// if known.
@Serializable
data class Hello(
    val protocol: VersionRange,
    val app: String,
    val name: String,
    val btName: String? = null,
    val capabilities: List<String> = emptyList(),
    val remoteHosts: List<String>? = null
)
