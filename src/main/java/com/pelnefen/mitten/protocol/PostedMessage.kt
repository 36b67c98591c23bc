package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// 一条已发的消息/附件。纯模型，无 Android 依赖。
@Serializable
data class PostedMessage(
    val sender: String? = null,
    val text: String,            // 摘要：纯文本 或 附件提示
    val time: Long,
    val self: Boolean = false,
    val image: String? = null,   // 图片气泡对应的文件名
    val hasImage: Boolean = false,
    // 运行期使用的文件 URI，不序列化
    @Transient val imageUri: String? = null,
    val senderAvatar: String? = null,
)
