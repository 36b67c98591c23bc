/*
 * Serializable message holding an allowed flag, a query string and contact items, which default to
 * an empty list.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsContacts(val allowed: Boolean, val query: String, val items: List<SmsContact> = emptyList())
