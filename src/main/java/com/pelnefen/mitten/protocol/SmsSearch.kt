package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 短信正文关键词搜索请求 */
@Serializable
data class SmsSearch(
    val query: String,
    val limit: Int = 50,
)
