/*
 * A serializable record of one SMS message; SmsLimits.storeId splits its id into a first character
 * and a numeric rest for high-water comparisons.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsMessage(
    val id: String,                    // 首字符为前缀，其余为序号
    val time: Long,                    // 消息时间戳（毫秒）
    val text: String,                  // 正文
    val mine: Boolean = false,         // 发件方为本机
    val sender: String? = null,        // 发件人（可空）
    val hasImage: Boolean = false,     // 是否含图
)
