/*
 * Tests SmsLimits: page builds one page, fill builds a batch bounded by bytes, and fresh filters a
 * provider page against messages already sent.
 */
package com.pelnefen.mitten.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SmsLimitsTest {
    /**
     * Builds n messages newest first, with ids s<n> down to s1 and times n*1000.
     */
    private fun newestFirst(n: Int, text: String = "hi") =
        (n downTo 1).map { SmsMessage("s$it", it * 1000L, text) }

    @Test fun pageIsOldestFirstAndFlagsMore() {
        // A limit of 80 is capped at 50; the newest 50 come back oldest first, s11 to s60, and
        // more is set because 10 are left.
        val full = SmsLimits.page(7, newestFirst(60), 80, more = false)
        assertEquals(50, full.messages.size)
        assertEquals("s11", full.messages.first().id)
        assertEquals("s60", full.messages.last().id)
        assertTrue(full.more)
        assertFalse(SmsLimits.page(7, newestFirst(3), 10, more = false).more)
        assertTrue(SmsLimits.page(7, newestFirst(3), 10, more = true).more)
        // A limit of 0 still yields one message.
        assertEquals(1, SmsLimits.page(7, newestFirst(3), 0, more = false).messages.size)
    }

    @Test fun fillStopsAtTheByteBudget() {
        val long = "a".repeat(5000)
        val r = SmsLimits.fill(7, newestFirst(400, long), until = 0, limit = 10)
        // Texts are clipped to TEXT_MAX before counting: 600000 / (2000 + 64) = 290.
        assertEquals(290, r.messages.size)
        assertEquals(2000, r.messages.first().text.length)
        // The 290 kept are the newest, so the list ends at s400.
        assertEquals("s400", r.messages.last().id)
        assertTrue(r.more)
    }

    @Test fun freshDropsKnownAndStaleButKeepsNewerIds() {
        val page = listOf(SmsMessage("s5", 1_000, "a"), SmsMessage("m9", 1_000, "b"), SmsMessage("s6", 2_000_000, "c"), SmsMessage("s4", 1_000, "d"))
        // s6 is already known; s4 and m9 are older than since and not above seenMax for their
        // letter, so only s5 survives, because 5 is above 4.
        val kept = SmsLimits.fresh(page, known = setOf("s6"), since = 1_000_000, seenMax = mapOf('s' to 4L, 'm' to 9L))
        assertEquals(listOf("s5"), kept.map { it.id })
    }
}
