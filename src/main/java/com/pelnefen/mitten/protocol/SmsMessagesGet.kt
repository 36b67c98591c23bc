package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** Requests up to [limit] messages of a thread, optionally bounded by [before] and [until]. */
@Serializable
data class SmsMessagesGet(
    val thread: Long,
    val before: Long? = null,
    val limit: Int = 50,
    val until: Long? = null,
)
