package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 短信地址：
 * [number] 原样号码；
 * [name] 可选的显示名。
 */
@Serializable
data class SmsAddress(
    val number: String,
    val name: String? = null,
)
