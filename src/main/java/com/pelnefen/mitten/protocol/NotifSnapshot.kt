/*
 * Serializable holder for a list of posted notifications, empty when the list is absent.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NotifSnapshot(val items: List<NotifPosted> = emptyList()) {
    companion object {
        const val MAX_ITEMS = 50
    }
}
