/*
 * Serializable key-and-time record with a thumb flag that defaults to false when omitted.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class NotifImageGet(
    val key: String,
    val time: Long,
    val thumb: Boolean = false, // preferred thumb or full size image
)
