package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 文件传输的进度：已接收的字节数。 */
@Serializable
data class FileProgress(
    val transferId: String,
    val received: Long,
)
