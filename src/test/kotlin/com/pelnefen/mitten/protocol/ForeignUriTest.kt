/*
 * Tests that only content URIs whose authority belongs to another app pass ForeignUri.allowed;
 * other schemes, missing parts and this app's own authorities fail.
 */
package com.pelnefen.mitten.protocol

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForeignUriTest {
    private val own = "com.pelnefen.mitten"

    @Test fun onlyOtherAppsContentUrisPass() {
        assertTrue(ForeignUri.allowed("content", "com.kakao.talk.FileProvider", own))
        // Sharing the package name as a prefix does not make an authority this app's own.
        assertTrue(ForeignUri.allowed("content", "com.pelnefen.mittenx", own))
        assertFalse(ForeignUri.allowed("file", null, own))
        assertFalse(ForeignUri.allowed("https", "example.com", own))
        assertFalse(ForeignUri.allowed(null, "media", own))
        assertFalse(ForeignUri.allowed("content", null, own))
        assertFalse(ForeignUri.allowed("content", own, own))
        // Authorities under this app's package are refused, even behind a "0@" prefix.
        assertFalse(ForeignUri.allowed("content", "$own.clip", own))
        assertFalse(ForeignUri.allowed("content", "0@$own.clip", own))
    }
}
