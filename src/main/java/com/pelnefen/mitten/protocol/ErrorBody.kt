package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 에러 본문. */
@Serializable
data class ErrorBody(
    val code: String,
    val message: String? = null,
)
