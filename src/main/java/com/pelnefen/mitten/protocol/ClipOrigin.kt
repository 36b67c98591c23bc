/*
 * Lists the string tags for where a copy came from, carried in `ClipSet.origin`.
 */
package com.pelnefen.mitten.protocol

object ClipOrigin {
    const val MANUAL = "manual"
    const val NOTIF = "notif"
    const val AUTO = "auto"
    const val TILE = "tile"
    const val SHARE = "share"
    /** 폰에서 잡힌 자동 복사 감지. */
    const val AUTO_PHONE = "auto-phone"
}
