/*
 * Serializable message carrying a query string and an integer limit that defaults to 20 when
 * omitted.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable data class SmsContactsGet(val query: String, val limit: Int = 20)
