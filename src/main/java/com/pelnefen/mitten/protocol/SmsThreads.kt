package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 会话列表。 */
@Serializable
data class SmsThreads(
    val allowed: Boolean,
    val threads: List<SmsThread> = emptyList(),
    val full: Boolean = true,
    val pkg: String? = null,
    /** true = 允许发送 */
    val canSend: Boolean = false
)
