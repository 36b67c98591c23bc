/*
 * Checks that RemoteRoute accepts a MagicDNS name with a trailing dot, and that filter trims names
 * and drops repeats.
 */
package com.pelnefen.mitten.link

import com.pelnefen.mitten.protocol.RemoteRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteRouteTest {
    @Test fun trailingDotOfDnsNameIsTrimmed() {
        assertTrue(RemoteRoute.isMagicDnsName("mac.tail1234.ts.net."))
        assertEquals(
            listOf("mac.tail1234.ts.net", "100.64.0.1"),
            RemoteRoute.filter(listOf(" mac.tail1234.ts.net. ", "100.64.0.1", "mac.tail1234.ts.net", "8.8.8.8")),
        )
    }
}
