package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 파일 전송 거절: 사유 코드([FileCode]). */
@Serializable
data class FileReject(val transferId: String, val code: String)
