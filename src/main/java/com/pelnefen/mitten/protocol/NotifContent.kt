package com.pelnefen.mitten.protocol

// 通知卡片内容
data class NotifContent(
    val title: String,
    val text: String,
    val sub: String?,
    val group: Boolean,
    val conversation: Boolean,
    val lastTime: Long?,
    val fromSelf: Boolean, // 发送方为本机
)
