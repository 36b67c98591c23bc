package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 一条命中：所属会话(thread) + 该条短信 */
@Serializable
data class SmsSearchHit(
    val thread: Long,
    val message: SmsMessage,
)
