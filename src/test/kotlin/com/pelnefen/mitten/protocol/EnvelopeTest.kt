/*
 * Checks that Envelope parsing tolerates fields it does not know, and that the envelopes it writes
 * leave null fields out and round-trip.
 */
package com.pelnefen.mitten.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class EnvelopeTest {
    @Test fun newerPeerFieldsAreIgnoredAndNullsLeftOut() {
        // An unknown top-level "extra" and an unknown body field "lyrics" must both be ignored
        // without failing.
        val raw = """{"v":2,"id":"00ff00ff00ff00ff","type":"media.state","ts":5,"extra":1,
            "body":{"active":true,"title":"곡","playing":true,"actions":["play"],"lyrics":"x"}}"""
        val m = Envelope.parse(raw.encodeToByteArray())
        val state = m.body(MediaState.serializer())
        assertEquals(MediaState(active = true, title = "곡", playing = true, actions = listOf("play")), state)
        // With no "re" in the input, re parses as null.
        assertNull(m.re)

        val out = Envelope.of(MessageType.MEDIA_STATE, MediaState.serializer(), MediaState(active = false))
        val text = out.toBytes().decodeToString()
        // Null fields are omitted, so the word null never appears in the output.
        assertFalse(text.contains("null"))
        assertEquals(out, Envelope.parse(out.toBytes()))
        assertEquals(MediaState(active = false), Envelope.parse(out.toBytes()).body(MediaState.serializer()))
    }
}
