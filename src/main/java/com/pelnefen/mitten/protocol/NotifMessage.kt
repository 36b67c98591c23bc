package com.pelnefen.mitten.protocol

/**
 * 会话里的一条消息。sender 与 text 可为空。
 */
data class NotifMessage(
    val sender: String?,
    val text: String?,
    val time: Long,
    val self: Boolean = false,
    val imageUri: String? = null,
    val avatar: String? = null,
)
