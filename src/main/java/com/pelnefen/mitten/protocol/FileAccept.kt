package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 파일 전송 수락: 전송 토큰과 시작 오프셋. */
@Serializable
data class FileAccept(
    val transferId: String,
    val token: String,
    val offset: Long = 0,
)
