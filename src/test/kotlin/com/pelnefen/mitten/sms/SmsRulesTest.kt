/*
 * Tests SmsNumber.normalize, which reduces an address to digits with at most one leading plus or
 * returns null, and SmsSplit.parts, which cuts long texts into parts.
 */
package com.pelnefen.mitten.sms

import com.pelnefen.mitten.protocol.SmsNumber
import com.pelnefen.mitten.protocol.SmsSplit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The address and splitting rules a send rests on. */
class SmsRulesTest {
    @Test fun numbersAreDigitsWithAnOptionalPlus() {
        assertEquals("+821012345678", SmsNumber.normalize(" +82 10-1234-5678 "))
        assertEquals("01012345678", SmsNumber.normalize("(010) 1234.5678"))
        // Two digits, a double plus, letters or 21 digits all give null.
        assertNull(SmsNumber.normalize("12"))
        assertNull(SmsNumber.normalize("++123"))
        assertNull(SmsNumber.normalize("010-12ab"))
        assertNull(SmsNumber.normalize("1".repeat(21)))
    }

    @Test fun longTextsSplitWithoutBreakingSurrogatePairs() {
        // 70 characters fit one part; longer texts split into parts of 67.
        assertEquals(listOf("가".repeat(70)), SmsSplit.parts("가".repeat(70)))
        assertEquals(listOf(67, 67, 6), SmsSplit.parts("x".repeat(140)).map { it.length })
        // The emoji is two UTF-16 chars and would make the first part 68, so it moves whole into
        // the second part.
        assertEquals(listOf("a".repeat(66), "😀" + "b".repeat(10)), SmsSplit.parts("a".repeat(66) + "😀" + "b".repeat(10)))
    }
}
