package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

// 带 seq 的一条补发通知
@Serializable
data class BacklogItem(val seq: Long, val postedAt: Long, val notif: NotifPosted)
