/*
 * Runs the phone-side jobs (calls, call log, ringer, phone state, media) against a DesktopPeer and
 * checks both the envelopes the peer receives and what the app did to Android services. Calls go
 * through CallService, which is bound as Telecom binds it. A reflective IInCallAdapter records
 * every Telecom request into `telecom`, so a test can assert the exact sequence of requests.
 * Consent is recorded with PermConsent before connect wherever a job depends on it, and connect()
 * waits for the first call.state so the bridges are attached before anything is posted. Services
 * bound in a test are unbound in down() before Host is torn down.
 */
package com.pelnefen.mitten.link

import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.pelnefen.mitten.PermConsent
import com.pelnefen.mitten.notif.NotifPrefs
import com.pelnefen.mitten.notif.answer
import com.pelnefen.mitten.notif.await
import com.pelnefen.mitten.protocol.CallDial
import com.pelnefen.mitten.protocol.CallDialResult
import com.pelnefen.mitten.protocol.CallLogBody
import com.pelnefen.mitten.protocol.CallState
import com.pelnefen.mitten.protocol.CallUpdate
import com.pelnefen.mitten.protocol.MediaCommand
import com.pelnefen.mitten.protocol.MediaState
import com.pelnefen.mitten.protocol.MediaVolume
import com.pelnefen.mitten.protocol.NotifActionResult
import com.pelnefen.mitten.protocol.NotifCallAction
import com.pelnefen.mitten.protocol.PhoneRing
import com.pelnefen.mitten.protocol.PhoneRingResult
import com.pelnefen.mitten.protocol.PhoneState
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import mitten.host.providers.CallLogProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Calls, call log, ringer, phone state and media against the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = DesktopPeer()
    /** What the call service asked Telecom to do, one "method[args]" per request. */
    private val telecom = CopyOnWriteArrayList<String>()
    /**
     * Set by bind() so down() can unbind the service; stays null in tests that never bind it,
     * which makes the unbind a no-op.
     */
    private var calls: CallService? = null

    @Before fun up() { Host.setUp(app); peer.start() }
    @After fun down() {
        // Unbinds with the same InCallService interface intent used for binding.
        calls?.onUnbind(Intent(InCallService.SERVICE_INTERFACE))
        Host.tearDown()
        peer.stop()
    }

    /** Connects and waits until the bridges are attached (their first message is call.state). */
    private fun connect() {
        Host.connect(peer)
        // Waits for the first call.state, which marks that the bridges are attached; anything
        // posted before it could go unseen.
        peer.await("call.state", CallState.serializer())
    }

    /** Binds the call service as Telecom does, with an adapter that records what the app asks. */
    private fun bind(): IInCallService {
        // Builds and creates CallService through Robolectric, keeping it in `calls` for teardown.
        val svc = Robolectric.buildService(CallService::class.java).create().get().also { calls = it }
        // Every adapter method lands here: its name plus its argument list is appended, e.g.
        // answerCall("c1", 0) becomes "answerCall[c1, 0]", and null is returned.
        val adapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, a ->
            telecom += m.name + a.orEmpty().toList(); null
        } as IInCallAdapter
        // Wraps the binder from onBind as IInCallService and hands it the recording adapter, the
        // way Telecom would before adding calls.
        return IInCallService.Stub.asInterface(svc.onBind(Intent(InCallService.SERVICE_INTERFACE))).apply { setInCallAdapter(adapter) }
    }

    /**
     * Builds an incoming ParcelableCall with id "c1", a tel: handle and no child or conferenceable
     * calls unless told otherwise; tests change only state, id, number or properties.
     */
    private fun call(state: Int, id: String = "c1", number: String = "01012345678", properties: Int = 0) =
        ParcelableCall.ParcelableCallBuilder().setId(id).setState(state).setHandle(Uri.parse("tel:$number"))
            .setProperties(properties)
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()

    /**
     * Waits for the call.update whose state string matches, e.g. "ringing", "active" or "ended".
     */
    private fun update(state: String) = peer.await("call.update", CallUpdate.serializer()) { it.state == state }

    @Test fun calls() {
        // Without call consent the call bridge would not forward the call.
        PermConsent.record(app, "call")
        connect()
        val t = bind()
        t.addCall(call(Call.STATE_RINGING))
        val ringing = update("ringing")
        assertEquals("01012345678", ringing.number)
        // While a call is ringing, call.state reports available.
        assertTrue(peer.await("call.state", CallState.serializer()) { it.available }.available)
        // Sends notif.action for the ringing call's notification key and waits for the phone's
        // NotifActionResult.
        fun act(action: String, digit: String? = null) = peer.answer(
            peer.send("notif.action", NotifCallAction.serializer(), NotifCallAction(CallUpdate.key(ringing.id), action, digit)),
            NotifActionResult.serializer(),
        )
        val audio = app.getSystemService(AudioManager::class.java)
        // Ring volume starts at 5, so the effect of "silence" can be seen as a mute of the ring
        // stream.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        assertEquals(NotifActionResult(true), act("silence"))
        // Silence works through AudioManager, not Telecom, so it adds nothing to `telecom`.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING))
        assertEquals(NotifActionResult(true), act("answer"))
        t.updateCall(call(Call.STATE_ACTIVE))
        update("active")
        // Mute, a DTMF digit and hangup all succeed while the call is active.
        listOf(act("mute"), act("dtmf", "5"), act("hangup")).forEach { assertEquals(NotifActionResult(true), it) }
        t.updateCall(call(Call.STATE_DISCONNECTED))
        update("ended")
        // The ringer comes back once nothing rings.
        assertTrue(Host.pump { !audio.isStreamMute(AudioManager.STREAM_RING) })
        // Exact Telecom request order: the answer, mute on, DTMF as a play/stop pair for digit 5,
        // then the disconnect.
        assertEquals(listOf("answerCall[c1, 0]", "mute[true]", "playDtmfTone[c1, 5]", "stopDtmfTone[c1]", "disconnectCall[c1]"), telecom)

        val dial = peer.send("call.dial", CallDial.serializer(), CallDial("010-9876-5432"))
        assertEquals(CallDialResult(true), peer.answer(dial, CallDialResult.serializer()))
        // Dashes are stripped before dialing: "010-9876-5432" becomes tel:01098765432.
        assertEquals("tel:01098765432", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.toString())
        // Letters make the number invalid, so no call is placed and the answer carries
        // "bad_number".
        val bad = peer.send("call.dial", CallDial.serializer(), CallDial("010-ABCD"))
        assertEquals(CallDialResult(false, "bad_number"), peer.answer(bad, CallDialResult.serializer()))
    }

    /**
     * Turning call alerts off after c1 is ringing hides the new call c2, yet c1's "ended" update
     * is still sent and dialing answers "disabled".
     */
    @Test fun endedStillGoesOutWithCallAlertsOff() {
        PermConsent.record(app, "call")
        connect()
        val t = bind()
        t.addCall(call(Call.STATE_RINGING))
        update("ringing")
        NotifPrefs.setCalls(app, false)
        try {
            t.addCall(call(Call.STATE_RINGING, "c2", "01055556666"))
            t.updateCall(call(Call.STATE_DISCONNECTED))
            assertEquals("01012345678", update("ended").number)
            // No call.update ever mentions c2's number.
            assertTrue(peer.received.none { it.type == "call.update" && "01055556666" in it.body.toString() })
            val dial = peer.send("call.dial", CallDial.serializer(), CallDial("01098765432"))
            assertEquals(CallDialResult(false, "disabled"), peer.answer(dial, CallDialResult.serializer()))
        } finally {
            // Restores the call pref even if an assertion above fails.
            NotifPrefs.setCalls(app, true)
        }
    }

    @Test fun appCallHiddenWhileItsUpdateWaitsIsNeverSent() {
        PermConsent.record(app, "call")
        PermConsent.record(app, "sms") // the contact lookup rides on the SMS consent
        connect()
        val t = bind()
        // The app call's update waits in its contact lookup until the regular call has hidden it.
        val entered = CountDownLatch(1)
        val open = CountDownLatch(1)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? {
                // Blocks for at most 10 seconds, then returns null, so the lookup finds no
                // contact.
                entered.countDown(); open.await(10, TimeUnit.SECONDS); return null
            }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // A self-managed call (PROPERTY_SELF_MANAGED) whose update stalls in the blocked contact
        // query.
        t.addCall(call(Call.STATE_RINGING, properties = Call.Details.PROPERTY_SELF_MANAGED))
        // Proceeds only once the self-managed call's lookup is stuck inside the provider.
        assertTrue(Host.pump { entered.count == 0L })
        t.addCall(call(Call.STATE_RINGING, "c2"))
        // Runs the main looper so the regular call c2 is handled while the first update is still
        // waiting.
        shadowOf(Looper.getMainLooper()).idle()
        open.countDown()
        // The first ringing update out is the regular call, not the self-managed one.
        assertEquals(false, peer.await("call.update", CallUpdate.serializer()) { it.state == "ringing" }.selfManaged)
        // The held-back self-managed update must never go out after it was hidden.
        assertTrue(peer.received.none { it.type == "call.update" && it.body(CallUpdate.serializer()).selfManaged })
    }

    /** Lets the call log's one-second debounce pass on the main looper's clock. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test fun callLog() {
        // Installs a CallLogProvider under CallLog.AUTHORITY so inserts and queries of the call
        // log work in the test.
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        val now = System.currentTimeMillis()
        // DATE is now minus whole days minus one second, so days = 0 means one second ago and days
        // = 31 means just over 31 days ago.
        fun row(type: Int, days: Int, number: String) = app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.TYPE, type); put(CallLog.Calls.DATE, now - days * 86_400_000L - 1000); put(CallLog.Calls.NUMBER, number)
        })
        // Inserted before connect, so it exists before consent is given.
        row(CallLog.Calls.INCOMING_TYPE, 2, "01011112222")
        connect()
        // Granted, but no call_log consent yet.
        assertEquals(CallLogBody(false), peer.await("call.log", CallLogBody.serializer()))
        PermConsent.record(app, "call_log")
        // Missed and voicemail rows from a moment ago, plus an outgoing row 31 days old.
        row(CallLog.Calls.MISSED_TYPE, 0, "01033334444")
        row(CallLog.Calls.VOICEMAIL_TYPE, 0, "01055556666")
        row(CallLog.Calls.OUTGOING_TYPE, 31, "01077778888")
        settle()
        val log = peer.await("call.log", CallLogBody.serializer()) { it.allowed }
        // Newest first, with the voicemail row and the 31-day outgoing row left out; the missed
        // call (0 days) comes before the incoming one (2 days).
        assertEquals(listOf("missed" to "01033334444", "incoming" to "01011112222"), log.entries.map { it.type to it.number })
        // 200 outgoing rows dated one day ago, numbered "01099990000" to "01099990199".
        repeat(200) { row(CallLog.Calls.OUTGOING_TYPE, 1, "0109999%04d".format(it)) }
        settle()
        val full = peer.await("call.log", CallLogBody.serializer()) { it.entries.size > 2 }
        // The 202 qualifying rows are cut to 200 entries, and the missed call, being newest, still
        // comes first.
        assertEquals(200, full.entries.size)
        assertEquals("01033334444", full.entries.first().number)
    }

    @Test fun ringer() {
        connect()
        val audio = app.getSystemService(AudioManager::class.java)
        val nm = app.getSystemService(NotificationManager::class.java)
        // Without notification policy access the DND part cannot be applied.
        val first = peer.send("phone.ring", PhoneRing.serializer(), PhoneRing(mode = "vibrate", volume = 3, dnd = true))
        assertEquals(PhoneRingResult(false, "needs_access"), peer.answer(first, PhoneRingResult.serializer()))
        // Even so, ringer mode and ring volume were applied: vibrate at 3.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE to 3, audio.ringerMode to audio.getStreamVolume(AudioManager.STREAM_RING))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // With policy access granted, dnd = true now succeeds and sets the priority interruption
        // filter.
        val second = peer.send("phone.ring", PhoneRing.serializer(), PhoneRing(mode = "normal", dnd = true))
        assertEquals(PhoneRingResult(true), peer.answer(second, PhoneRingResult.serializer()))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }

    @Test fun phoneState() {
        // Sticky battery broadcast: level 40 of scale 100, charging.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        connect()
        val first = peer.await("phone.state", PhoneState.serializer())
        // The first phone.state carries battery 40, charging, ringer "normal" and DND off.
        assertEquals(listOf(40, true, "normal", false), listOf(first.battery, first.charging, first.ringer, first.dnd))
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // The ringer-change broadcast must trigger a fresh phone.state; the battery value carries
        // over unchanged.
        app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
        assertEquals(40, peer.await("phone.state", PhoneState.serializer()) { it.ringer == "vibrate" }.battery)
    }

    @Test fun media() {
        // Media sessions are read only with notification listener access, so it is granted for
        // Listener's component first.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(Listener.component(app), true)
        val controller = MediaSession(app, "player").controller
        shadowOf(controller).setPackageName("com.spotify.music")
        // Playing at position 1_000 at speed 1, offering play/pause, skip-to-next and seek-to.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1_000, 1f)
            .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SEEK_TO).build())
        // Title and a 240_000 duration in the session's metadata.
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "봄날")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 240_000).build())
        // Registers the controller so MediaSessionManager reports it as an active session.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        connect()
        val s = peer.await("media.state", MediaState.serializer()) { it.active }
        assertEquals(listOf("com.spotify.music", "봄날", true), listOf(s.app, s.title, s.playing))
        // The single ACTION_PLAY_PAUSE bit yields both "play" and "pause", followed by "next" and
        // "seek".
        assertEquals(listOf("play", "pause", "next", "seek"), s.actions)
        val controls = shadowOf(controller.transportControls)
        peer.send("media.command", MediaCommand.serializer(), MediaCommand("next"))
        assertTrue(Host.pump { controls.lastPerformedAction == PlaybackState.ACTION_SKIP_TO_NEXT })
        peer.send("media.command", MediaCommand.serializer(), MediaCommand("seek", 90_000))
        // seek carries the position 90_000, which reaches transportControls.seekTo.
        assertTrue(Host.pump { controls.seekToPositionMs == 90_000L })
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        peer.send("media.volume", MediaVolume.serializer(), MediaVolume(2))
        // The volume of 2 is applied as a step: music volume 5 becomes 7.
        assertTrue(Host.pump { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7 })
    }
}
