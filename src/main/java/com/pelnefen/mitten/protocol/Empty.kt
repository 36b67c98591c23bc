package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 没正文的消息槽 —— 编码为 `{}`。
 */
@Serializable
class Empty
