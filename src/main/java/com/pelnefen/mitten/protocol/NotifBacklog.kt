/*
 * Serializable wrapper for backlog items; a missing items field decodes as an empty list.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NotifBacklog(
    val items: List<BacklogItem> = emptyList(),
)
