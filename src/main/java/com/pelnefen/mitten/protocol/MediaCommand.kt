/*
 * Serializable media command; action carries one of the companion's string names, and position
 * stays null unless set.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 媒体控制命令：动作名加可选的位置。 */
@Serializable
data class MediaCommand(
    val action: String,              // [PLAY]/[PAUSE]/[NEXT]/[PREVIOUS]/[SEEK]
    val position: Long? = null,
) {
    /**
     * Values compared against action.
     */
    companion object {
        const val PLAY = "play"
        const val PAUSE = "pause"
        const val NEXT = "next"
        const val PREVIOUS = "previous"
        const val SEEK = "seek"
    }
}
