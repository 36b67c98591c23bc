/*
 * Tests UsageQuery: append adds fixed parameters to a feed URL, cleanName tidies or refuses a beta
 * name, and pingEnabled and pingDue decide whether the stats ping runs.
 */
package com.pelnefen.mitten.stats

import com.pelnefen.mitten.protocol.UsageQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The feed query, the beta-name cleaning and the ping gate. */
class UsageQueryTest {
    private fun values(name: String?) = UsageQuery.Values("ABC-1", "android", "0.4.5", 550, "35", true, name)

    @Test fun queryKeepsOrderEncodesAndOmitsEmptyNames() {
        // The id is lowercased, true becomes pr=1, and the name's whitespace collapses to single
        // spaces before UTF-8 form encoding; parameters keep this order.
        assertEquals("https://f/a.json?i=abc-1&p=android&v=0.4.5&b=550&os=35&pr=1&n=%EA%B9%80+%EC%B2%A0%EC%88%98",
            UsageQuery.append("https://f/a.json", values("  김\t철수 ")))
        // An existing query is kept and extended with &; a blank name leaves out n.
        assertEquals("https://f/a.json?x=1&i=abc-1&p=android&v=0.4.5&b=550&os=35&pr=1",
            UsageQuery.append("https://f/a.json?x=1", values("   ")))
    }

    @Test fun cleanNameRejectsHiddenCharactersAndLongNames() {
        assertEquals("a b", UsageQuery.cleanName(" a \u00A0\n b "))
        assertEquals("가", UsageQuery.cleanName("\u1100\u1161")) // NFC joins the jamo
        // Forty emoji pass while 41 letters fail, so each emoji counts as one toward the limit,
        // not as two UTF-16 chars.
        assertEquals("😀".repeat(40), UsageQuery.cleanName("😀".repeat(40)))
        assertNull(UsageQuery.cleanName("a".repeat(41)))
        // Direction overrides and zero-width characters make the name invalid instead of being
        // removed.
        assertNull(UsageQuery.cleanName("evil\u202Eexe"))
        assertNull(UsageQuery.cleanName("a\u200Bb"))
        assertNull(UsageQuery.cleanName(""))
    }

    @Test fun pingIsOffWithoutAStatsUrlAndDueOnSignals() {
        assertFalse(UsageQuery.pingEnabled("", "https://mitten.example/u/android.json"))
        assertFalse(UsageQuery.pingEnabled("https://s", "https://u"))
        assertTrue(UsageQuery.pingEnabled("https://s", ""))
        // A ping is due on the first run in this process or right after pairing; otherwise it is
        // not, even though now is past sentAt.
        assertTrue(UsageQuery.pingDue(firstThisProcess = true, sentAt = 10, now = 11, failedAt = 0))
        assertTrue(UsageQuery.pingDue(false, 10, 11, 0, justPaired = true))
        assertFalse(UsageQuery.pingDue(false, 10, 11, 0))
    }
}
