/*
 * Serializable record of one call; type holds one of the companion's four strings, duration
 * defaults to zero, and number and name may be absent.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * Minimal call log entry.
 */
@Serializable
data class CallLogEntry(
    val id: Long,
    /** "incoming" | "outgoing" | "missed" | "rejected" */
    val type: String,
    val date: Long,
    val duration: Long = 0,
    val number: String? = null,
    val name: String? = null,
) {
    companion object {
        const val INCOMING = "incoming"
        const val OUTGOING = "outgoing"
        const val MISSED = "missed"
        const val REJECTED = "rejected"
    }
}
