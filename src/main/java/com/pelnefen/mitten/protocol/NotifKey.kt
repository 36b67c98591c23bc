/*
 * Wraps one notification key string in a value that kotlinx.serialization can encode.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NotifKey(val key: String)
