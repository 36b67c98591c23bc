package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 发送短信请求：`thread` 与 `to` 均可为空。 */
@Serializable
data class SmsSend(
    val text: String,
    val thread: Long? = null,
    val to: String? = null,
)
