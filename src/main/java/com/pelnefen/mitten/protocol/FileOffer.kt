package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 文件传输的提议信息。
 */
@Serializable
data class FileOffer(
    val transferId: String,
    val name: String,
    val size: Long,
    val mime: String,
    /** 文件内容的 SHA-256。 */
    val sha256: String,
    val purpose: String? = null,
    val origin: String? = null,
) {
    /** 该传输是否为剪贴板文件。 */
    val isClip: Boolean get() = purpose == FilePurpose.CLIP
}
