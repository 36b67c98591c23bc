/*
 * Serializable release record: decoding requires version, build and url, while notes, minSdk and
 * sha256 default to null.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AndroidRelease(
    val version: String,
    val build: Int,
    val url: String,
    val notes: String? = null,
    val minSdk: Int? = null,
    val sha256: String? = null,
)
