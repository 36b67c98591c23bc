package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 전송 취소. */
@Serializable
data class FileCancel(
    val transferId: String,
    val code: String? = null,
)
