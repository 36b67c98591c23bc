package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** Transfer ended. `ok=false` may include a short machine code from [FileCode]. */
@Serializable
data class FileDone(val transferId: String, val ok: Boolean, val code: String? = null)
