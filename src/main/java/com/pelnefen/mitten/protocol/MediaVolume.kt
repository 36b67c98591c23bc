package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 볼륨 변경량(delta). */
@Serializable
data class MediaVolume(val delta: Int)
