package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 发送短信的结果。 */
@Serializable
data class SmsSendResult(
    val ok: Boolean,
    val code: String? = null,
    val thread: Long? = null,
    val id: String? = null,
)
