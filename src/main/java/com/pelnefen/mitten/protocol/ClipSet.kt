package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 클립보드 동기화 메시지.
 * [text] — 클립보드 글자 원문.
 * [origin] — 복사가 어디서 왔나([ClipOrigin]). 없으면 null.
 * [sensitive] — 민감한 복사인가. 없으면 null.
 */
@Serializable data class ClipSet(val text: String, val origin: String? = null, val sensitive: Boolean? = null)
