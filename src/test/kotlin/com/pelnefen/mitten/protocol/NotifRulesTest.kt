/*
 * Tests NotifRules.decide, which turns a NotifInput into either a Post carrying NotifPosted or a
 * Skip with a reason, given the app label, NotifSettings and the Mac's capability list. It also
 * tests snapshot and signature over a batch of decisions. The post helper casts to Post, so a Skip
 * there fails the test with a cast error.
 */
package com.pelnefen.mitten.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotifRulesTest {
    private val settings = NotifSettings()
    /**
     * The baseline capabilities; call.active is added only where a test needs it.
     */
    private val caps = listOf("notif")

    private fun post(n: NotifInput, macCaps: List<String> = caps): NotifPosted =
        (NotifRules.decide(n, "앱", settings, macCaps) as NotifDecision.Post).body

    @Test fun callsCarryTheNumberAndNeverAReply() {
        val ringing = NotifInput(
            key = "k", pkg = "com.samsung.android.incallui", postTime = 1, category = "call",
            callType = 1, ongoing = true, clearable = false, title = "엄마",
            personUri = "tel:010-1234-5678", actions = listOf(NotifAction(1, true, "답장")),
        )
        // callType 1 reads as ringing; a reply action on a call is ignored, and the number keeps
        // only the digits from the tel: URI.
        val p = post(ringing)
        assertEquals("call", p.kind)
        assertEquals("ringing", p.callState)
        assertFalse(p.replyable)
        assertEquals("01012345678", p.number)
        // An active call needs the Mac's call.active capability.
        val active = ringing.copy(callType = 2)
        // callType 2 is an active call, skipped as "ongoing" unless the capability list holds
        // call.active.
        assertEquals(NotifDecision.Skip("ongoing"), NotifRules.decide(active, "앱", settings, caps))
        assertEquals("active", post(active, caps + "call.active").callState)
    }

    @Test fun missedCallFindsCallbackPastUntitledActions() {
        val n = NotifInput(
            key = "k", pkg = "com.google.android.dialer", postTime = 1, title = "부재중 전화",
            personUri = "tel:+82%2010", actions = listOf(NotifAction(0, false, null), NotifAction(0, false, "다시 걸기")),
        )
        // The untitled first action is passed over and the next one maps to "callback"; the URI is
        // percent-decoded and the space dropped, giving "+8210".
        val p = post(n)
        assertEquals("missed_call", p.kind)
        assertEquals(listOf("callback"), p.actions)
        assertEquals("+8210", p.number)
        assertFalse(p.replyable)
    }

    @Test fun imageTurnsTravelAsFlagsWithoutTheirUri() {
        val n = NotifInput(
            key = "k", pkg = "com.kakao.talk", postTime = 1, title = "민지",
            messages = listOf(
                NotifMessage("민지", "안녕", 1),
                NotifMessage("민지", null, 2, imageUri = "content://com.kakao.talk/1"),
            ),
            actions = listOf(NotifAction(1, true, "답장")),
        )
        val p = post(n)
        // An image turn without text shows as "사진" and travels only as a hasImage flag; the JSON
        // check confirms the content URI never appears.
        assertEquals("사진", p.text)
        assertTrue(p.replyable)
        assertEquals(listOf(false, true), p.messages!!.map { it.hasImage })
        val json = protocolJson.encodeToString(NotifPosted.serializer(), p)
        assertFalse(json.contains("content://"))
    }

    @Test fun snapshotDropsOldestHistoriesThenOldestEntries() {
        val turn = PostedMessage("a", "x", 1)
        // Fifty posts, each with 10,000 Hangul characters (30,000 UTF-8 bytes), far exceed
        // SNAPSHOT_BUDGET.
        val posts = (1..50L).map { t ->
            NotifDecision.Post(NotifPosted("k$t", "p", "앱", "t", "가".repeat(10_000), t, messages = listOf(turn)))
        }
        // The Skip is ignored; the snapshot starts with the newest key, drops message histories
        // first, and then drops the oldest entries until the JSON fits.
        val snap = NotifRules.snapshot(posts + NotifDecision.Skip("filter"))
        assertTrue(protocolJson.encodeToString(NotifSnapshot.serializer(), snap).encodeToByteArray().size <= NotifRules.SNAPSHOT_BUDGET)
        assertEquals("k50", snap.items.first().key)
        assertTrue(snap.items.size < 50)
        assertTrue(snap.items.all { it.messages == null })
        assertNull(NotifRules.signature(NotifDecision.Skip("x")))
    }
}
