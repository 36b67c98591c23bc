package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

// 回复：key 标识要回复的会话，text 为回复内容。
@Serializable
data class NotifReply(val key: String, val text: String)
