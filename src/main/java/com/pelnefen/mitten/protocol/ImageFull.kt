/*
 * Chooses the source for a full-size picture request and holds the size limits and the markers
 * sent in its place; it keeps no state.
 */
package com.pelnefen.mitten.protocol

/**
 * Choosing the picture to serve in full size, and the markers sent back
 * instead of the data when that is not possible.
 */
object ImageFull {
    /** Size limit for a full picture, in bytes. */
    const val MAX_BYTES = 716_800
    /** Limit for the longest side of a full picture, in pixels. */
    const val MAX_SIDE = 2048
    /** Marker for a source that can't be read. */
    const val UNREADABLE = "unreadable"
    /** Marker for a source that no longer exists. */
    const val GONE = "gone"

    /**
     * Which uri to serve for [time]: the first message at that time that has
     * an image uri. Failing that, when [picture] is set, the newest message
     * is at [time] and no message has an image uri, the extra-picture uri.
     * Otherwise null.
     */
    fun pick(
        messages: List<NotifMessage>,
        picture: Boolean,
        time: Long
    ): String? {
        // The earliest matching message wins, even when later messages share the same time.
        messages.firstOrNull { it.time == time && it.imageUri != null }?.let { match ->
            return match.imageUri
        }
        val latest = messages.lastOrNull() ?: return null
        // The fallback needs no image uri anywhere in the list, not only at time: if an older
        // message has one, the result is null.
        if (picture && latest.time == time && messages.all { it.imageUri == null }) {
            return "mitten:extra-picture"
        }
        return null
    }
}
