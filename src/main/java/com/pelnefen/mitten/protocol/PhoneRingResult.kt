package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 벨소리 변경 결과. ok=false 면 code 에 사유([RingCode]). */
@Serializable
data class PhoneRingResult(val ok: Boolean, val code: String? = null)
