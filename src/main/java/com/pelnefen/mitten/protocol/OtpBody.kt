package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 원격 OTP 전달 본체 — 인증번호([code])와 그 알림의 키·패키지·앱 이름·게시 시각.
 */
@Serializable
data class OtpBody(
    val code: String,
    val key: String,
    val pkg: String,
    val app: String,
    val postTime: Long,
)
