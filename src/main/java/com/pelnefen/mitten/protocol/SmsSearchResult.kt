package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 短信搜索结果 — query 为搜索词；
 *  items 为命中短信；
 *  threads 为命中会话的摘要 */
@Serializable
data class SmsSearchResult(
    val query: String,
    val allowed: Boolean = true,
    val items: List<SmsSearchHit> = emptyList(),
    val threads: List<SmsThread> = emptyList(),
)
