package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

// 回复结果。ok=true 表示成功；否则 code 可指明失败原因。
@Serializable
data class NotifReplyResult(val ok: Boolean, val code: String? = null)
