/*
 * Checks that ClipAutoRules skips text over ClipRules.MAX_BYTES as TOO_LARGE, while image clips
 * skip that limit.
 */
package com.pelnefen.mitten.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClipRulesTest {
    @Test fun textOverTheLimitIsSkippedButImagesAreNot() {
        // "가" takes 3 bytes in UTF-8, so MAX_BYTES / 3 + 1 copies go past the limit and MAX_BYTES
        // / 3 copies stay within it.
        val big = "가".repeat(ClipRules.MAX_BYTES / 3 + 1)
        fun check(text: String, image: Boolean) =
            ClipAutoRules.check(text, false, false, 0, null, 0, null, image)
        assertEquals(ClipAutoRules.Skip.TOO_LARGE, check(big, false))
        assertNull(check(big, true))
        assertNull(check("가".repeat(ClipRules.MAX_BYTES / 3), false))
    }
}
