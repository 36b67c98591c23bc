/*
 * Serializable record of one call's state change. Its state and end-cause strings come from the
 * companion constants, and the companion also holds helpers that build and parse the prefixed key
 * that identifies a call.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

// call.update — 통화 상태 변화.
@Serializable
data class CallUpdate(
    val id: String,
    val state: String,          // 아래 RINGING/DIALING/ACTIVE/HOLDING/ENDED
    val incoming: Boolean,
    val number: String? = null,
    val name: String? = null,
    val created: Long? = null,
    val connected: Long? = null,
    val selfManaged: Boolean = false,
    val app: String? = null,    // 통화 앱 식별
    val cause: String? = null,  // 종료 원인 — LOCAL/REMOTE/MISSED/REJECTED/OTHER
) {
    companion object {
        const val KEY_PREFIX = "incall:"
        const val RINGING = "ringing"
        const val DIALING = "dialing"
        const val ACTIVE = "active"
        const val HOLDING = "holding"
        const val ENDED = "ended"
        // 종료 원인.
        const val LOCAL = "local"
        const val REMOTE = "remote"
        const val MISSED = "missed"
        const val REJECTED = "rejected"
        const val OTHER = "other"

        // 통화 키 = KEY_PREFIX + id. idOf 는 접두어가 없거나 id 가 비면 null.
        fun key(id: String) = KEY_PREFIX + id
        /**
         * Example: "incall:7" gives "7"; "incall:" gives null because the stripped id is empty;
         * "call:7" gives null because the prefix check fails.
         */
        fun idOf(key: String): String? =
            key.takeIf { it.startsWith(KEY_PREFIX) }?.removePrefix(KEY_PREFIX)?.takeIf { it.isNotEmpty() }
    }
}
