/*
 * Serializable outcome: an ok flag and a code that defaults to null.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NotifActionResult(val ok: Boolean, val code: String? = null)
