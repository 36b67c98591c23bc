package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 벨소리 상태 — mode(벨소리 프로파일), volume(음량), dnd(방해 금지). 전부 선택, 기본값 null.
 */
@Serializable
data class PhoneRing(
    val mode: String? = null,
    val volume: Int? = null,
    val dnd: Boolean? = null,
)
