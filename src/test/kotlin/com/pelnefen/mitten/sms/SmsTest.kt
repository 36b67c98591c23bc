/*
 * Runs the SMS features end to end under Robolectric. DesktopPeer acts as the desktop side, and
 * rows are written into the message and contacts providers before Host connects. Each exchange is
 * a peer.send followed by Host.pump until a reply whose re matches arrives. Tests record the sms
 * consent through PermConsent before expecting data, and sync pushes only after
 * SmsSync.setEnabled.
 */
package com.pelnefen.mitten.sms

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import com.pelnefen.mitten.PermConsent
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.SmsContacts
import com.pelnefen.mitten.protocol.SmsContactsGet
import com.pelnefen.mitten.protocol.SmsMessages
import com.pelnefen.mitten.protocol.SmsMessagesGet
import com.pelnefen.mitten.protocol.SmsSearch
import com.pelnefen.mitten.protocol.SmsSearchResult
import com.pelnefen.mitten.protocol.SmsSend
import com.pelnefen.mitten.protocol.SmsSendResult
import com.pelnefen.mitten.protocol.SmsThreads
import java.time.Duration
import kotlinx.serialization.KSerializer
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import mitten.host.providers.SmsPhone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SMS jobs against the desktop stand-in, over the message and contacts provider stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = DesktopPeer()

    /**
     * Host and SmsPhone are set up before the peer starts; the one stored contact has a dashed
     * number, so matching must ignore formatting.
     */
    @Before fun up() {
        Host.setUp(app); SmsPhone.setUp(app); peer.start()
        app.contentResolver.insert(Uri.parse("content://com.android.contacts/data"), ContentValues().apply {
            put(Phone.DISPLAY_NAME, "김민수"); put(Phone.NUMBER, "010-1234-5678"); put(Phone.TYPE, Phone.TYPE_MOBILE)
        })
    }
    /**
     * Host is torn down before the peer stops.
     */
    @After fun down() { Host.tearDown(); peer.stop() }

    /**
     * Inserts one SMS, an inbox message unless type says otherwise, and returns its row URI.
     */
    private fun sms(address: String, body: String, date: Long, type: Int = Telephony.Sms.MESSAGE_TYPE_INBOX) =
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", address); put("body", body); put("date", date); put("type", type)
        })!!

    /**
     * Sends a request, pumps until a message of the reply type answers it, and returns the first
     * message whose re is the request id.
     */
    private fun <T> ask(type: String, reply: String, s: KSerializer<T>, body: T): Envelope {
        val m = peer.send(type, s, body)
        assertTrue(Host.pump { peer.received.any { it.type == reply && it.re == m.id } })
        return peer.received.first { it.re == m.id }
    }

    /**
     * The thread id the provider gives an address, used to check thread ids in replies.
     */
    private fun threadOf(address: String) = Telephony.Threads.getOrCreateThreadId(app, address)

    @Test fun syncSendsThreadsThenDeltas() {
        sms("01012345678", "안녕", 1_000)
        // A two-party thread holding one MMS whose text lives in a part row and whose address row
        // supplies the sender.
        val group = Telephony.Threads.getOrCreateThreadId(app, setOf("01011112222", "01033334444"))
        val mms = app.contentResolver.insert(Uri.parse("content://mms"), ContentValues().apply {
            put("thread_id", group); put("date", 2L); put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX)
        })!!
        app.contentResolver.insert(Uri.withAppendedPath(mms, "part"), ContentValues().apply { put("ct", "text/plain"); put("text", "모여요") })
        app.contentResolver.insert(Uri.withAppendedPath(mms, "addr"), ContentValues().apply { put("address", "01033334444"); put("type", 137) })
        // Without the sms consent the list goes out as not allowed.
        Host.connect(peer)
        assertTrue(Host.pump { peer.last("sms.threads") != null })
        assertFalse(peer.last("sms.threads")!!.body(SmsThreads.serializer()).allowed)

        PermConsent.record(app, "sms"); SmsSync.setEnabled(app, true)
        // Consent alone sends nothing more; enabling sync sends the full thread list and one
        // sms.messages per thread, two here.
        assertTrue(Host.pump { peer.received.count { it.type == "sms.messages" } == 2 })
        val list = peer.received.last { it.type == "sms.threads" }.body(SmsThreads.serializer())
        assertTrue(list.allowed && list.full)
        // The group thread comes first, and numbers without a contact carry a null name;
        // 01012345678 matches the contact stored as 010-1234-5678.
        assertEquals(listOf(listOf("01011112222" to null, "01033334444" to null), listOf("01012345678" to "김민수")),
            list.threads.map { t -> t.addresses.map { it.number to it.name } })
        val g = peer.received.filter { it.type == "sms.messages" }.map { it.body(SmsMessages.serializer()) }.first { it.thread == group }
        // MMS ids are "m" followed by the row id, and the sender comes from the address row.
        assertEquals("m${mms.lastPathSegment}" to "01033334444", g.messages.single().id to g.messages.single().sender)

        // A new message: after the debounce only the changed thread and its new message go out.
        sms("01012345678", "또 봐요", 3_000)
        // Advancing the main looper by one second lets the debounce run; the third sms.messages
        // then carries only the new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Host.pump { peer.received.count { it.type == "sms.messages" } == 3 })
        val delta = peer.received.last { it.type == "sms.messages" }.body(SmsMessages.serializer())
        assertEquals(listOf("또 봐요"), delta.messages.map { it.text })
        // Only the changed thread is in the new thread list.
        assertEquals(listOf(threadOf("01012345678")), peer.received.last { it.type == "sms.threads" }
            .body(SmsThreads.serializer()).threads.map { it.id })
    }

    @Test fun messagesPageBack() {
        // Sixty messages with rising times, "글 0" the oldest.
        repeat(60) { sms("01099998888", "글 $it", 10_000L + it) }
        PermConsent.record(app, "sms"); Host.connect(peer)
        val t = threadOf("01099998888")
        val first = ask("sms.messages.get", "sms.messages", SmsMessagesGet.serializer(), SmsMessagesGet(t, limit = 50))
            .body(SmsMessages.serializer())
        // The first page holds the newest 50 oldest first, "글 10" to "글 59", with more set.
        assertEquals(50, first.messages.size); assertTrue(first.more)
        assertEquals("글 10" to "글 59", first.messages.first().text to first.messages.last().text)
        // before takes the oldest time seen, so the next page holds the remaining ten and clears
        // more.
        val back = ask("sms.messages.get", "sms.messages", SmsMessagesGet.serializer(),
            SmsMessagesGet(t, before = first.messages.first().time, limit = 50)).body(SmsMessages.serializer())
        assertEquals((0..9).map { "글 $it" }, back.messages.map { it.text }); assertFalse(back.more)
    }

    @Test fun searchFindsMessagesWithTheirThreads() {
        // Only the first body contains the whole query; the second has "50%" but not "_off".
        sms("01012345678", "할인 50%_off 쿠폰", 1_000)
        sms("01012345678", "50% 아님", 2_000)
        // An RCS chat row in the im provider is searched alongside SMS.
        app.contentResolver.insert(Uri.parse("content://im/chat"), ContentValues().apply {
            put("thread_id", 77); put("date", 3_000L); put("type", 1); put("content_type", "text/plain")
            put("body", "rcs 50%_off"); put("recipients", "01055556666")
        })
        PermConsent.record(app, "sms"); Host.connect(peer)
        val r = ask("sms.search", "sms.search.result", SmsSearch.serializer(), SmsSearch("50%_off"))
            .body(SmsSearchResult.serializer())
        // Results come newest first, the RCS row r1 at 3,000 before s1; each thread shows a
        // contact name when one matches, otherwise the number.
        assertEquals(listOf("r1", "s1"), r.items.map { it.message.id })
        assertEquals(listOf("01055556666", "김민수"), r.threads.map { it.addresses.single().let { a -> a.name ?: a.number } })
    }

    @Test fun contactsMatchNameOrNumber() {
        PermConsent.record(app, "sms"); Host.connect(peer)
        fun find(q: String) = ask("sms.contacts.get", "sms.contacts", SmsContactsGet.serializer(), SmsContactsGet(q))
            .body(SmsContacts.serializer()).items.map { it.name to it.label }
        // Part of the name matches, and so do the number's digits despite the dashes; the phone
        // type shows as the label Mobile.
        assertEquals(listOf("김민수" to "Mobile"), find("김민"))
        assertEquals(listOf("김민수" to "Mobile"), find("0101234"))
        assertEquals(emptyList<Any>(), find("박"))
    }

    @Test fun sendGoesOutThroughSmsManagerAndIsStored() {
        PermConsent.record(app, "sms"); Host.connect(peer)
        val m = peer.send("sms.send", SmsSend.serializer(), SmsSend("내일 봐요", to = "010-1234-5678"))
        // completeSend finishes the pending send in SmsPhone; the pump retries until that
        // succeeds.
        assertTrue(Host.pump { SmsPhone.completeSend(app) })
        assertTrue(Host.pump { peer.received.any { it.re == m.id } })
        val r = peer.received.first { it.re == m.id }.body(SmsSendResult.serializer())
        // A successful send reports the thread of the normalized number and the new row id s1, and
        // the row is stored with the sent type.
        assertEquals(SmsSendResult(true, null, threadOf("01012345678"), "s1"), r)
        app.contentResolver.query(Uri.parse("content://sms/1"), arrayOf("body", "type"), null, null, null)!!.use {
            it.moveToFirst(); assertEquals("내일 봐요" to Telephony.Sms.MESSAGE_TYPE_SENT, it.getString(0) to it.getInt(1))
        }
        fun code(req: SmsSend) = ask("sms.send", "sms.send.result", SmsSend.serializer(), req).body(SmsSendResult.serializer()).code
        // A blank text fails as send_failed, a missing recipient as no_address, and 1,001
        // characters as too_long.
        assertEquals("send_failed", code(SmsSend("  ", to = "01012345678")))
        assertEquals("no_address", code(SmsSend("안녕")))
        assertEquals("too_long", code(SmsSend("가".repeat(1001), to = "01012345678")))
    }
}
