/*
 * Serializable dial request that holds only the number, with no format check applied.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** 拨号请求：要拨出的号码。 */
@Serializable
data class CallDial(val number: String) {
    companion object
}
