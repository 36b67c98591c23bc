/*
 * Serializable key-and-time record whose image and code fields default to null when either is
 * absent.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class NotifImageFull(
    val key: String,
    val time: Long,
    val image: String? = null,
    val code: String? = null
)
