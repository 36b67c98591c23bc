/*
 * Serializable contact record with a name, a number and an optional label that defaults to null.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsContact(
    val name: String,
    val number: String,
    val label: String? = null
)
