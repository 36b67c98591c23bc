package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** A protocol-version range [min, max]. */
@Serializable
data class VersionRange(val min: Int, val max: Int) {
    /**
     * [1,3] and [3,5] overlap at 3. [1,2] and [3,4] do not.
     */
    fun overlaps(other: VersionRange): Boolean = min <= other.max && other.min <= max  // non-empty intersection
}
