/*
 * Holds the string constants used as FileOffer.purpose values.
 */
package com.pelnefen.mitten.protocol

/** FileOffer 里 purpose 的取值。 */
object FilePurpose {
    /**
     * FileOffer.isClip is true only on an exact, case-sensitive match.
     */
    const val CLIP = "clip"
}
