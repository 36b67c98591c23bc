package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 短信会话。 */
@Serializable
data class SmsThread(
    val id: Long,
    val addresses: List<SmsAddress>,
    val date: Long,
    val unread: Int = 0,
    val snippet: String? = null,
    val avatar: String? = null
)
