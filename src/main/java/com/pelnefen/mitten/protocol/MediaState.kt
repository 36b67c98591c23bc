package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 지금 재생 중인 미디어 세션의 상태(media.state).
 * [active]가 false 면 보여 줄 세션이 없고, 나머지는 비어 있다.
 * [duration]/[position]은 ms, [actions]는 [MediaCommand]의 동작 이름,
 * [mediaId]는 앨범아트 id, [art]는 그 id 로 처음 보낼 때만 싣는 JPEG(base64).
 */
@Serializable
data class MediaState(
    val active: Boolean,
    val app: String? = null,
    val appLabel: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val duration: Long? = null,
    val position: Long? = null,
    val speed: Float? = null,
    val playing: Boolean = false,
    val actions: List<String> = emptyList(),
    val mediaId: String? = null,
    val art: String? = null,
)
