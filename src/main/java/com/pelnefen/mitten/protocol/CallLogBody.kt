/*
 * Serializable call log; when omitted, entries defaults to empty and full to true.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 通话记录正文。 */
@Serializable
data class CallLogBody(
    val allowed: Boolean,
    val entries: List<CallLogEntry> = emptyList(),
    val full: Boolean = true,
) {
    companion object
}
