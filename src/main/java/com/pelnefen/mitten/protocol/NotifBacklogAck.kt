/*
 * Serializable acknowledgement with one required Long upTo; decoding fails if it is absent.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NotifBacklogAck(
    val upTo: Long,
)
