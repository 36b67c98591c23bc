/*
 * Serializable dial outcome; code defaults to null, so it may be absent.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 拨号的结果回执。 */
@Serializable
data class CallDialResult(val ok: Boolean, val code: String? = null) {
    companion object
}
