/*
 * Runs the notification jobs against a DesktopPeer. Other apps' notifications are added through
 * the Listener shadow and then announced with onNotificationPosted, the same way the system
 * announces them. Each test connects first; the notif.snapshot the peer receives marks the bridge
 * as attached. The test then checks forwarding, one-time codes, replies, actions, dismissals,
 * images and the offline backlog through the envelopes the peer gets and the broadcasts the app
 * fires. The listener is created and connected before Host is set up, and is disconnected in
 * teardown.
 */
package com.pelnefen.mitten.notif

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Icon
import android.service.notification.StatusBarNotification
import com.pelnefen.mitten.link.Link
import com.pelnefen.mitten.link.LinkState
import com.pelnefen.mitten.link.Listener
import com.pelnefen.mitten.protocol.AppIcon
import com.pelnefen.mitten.protocol.NotifActionResult
import com.pelnefen.mitten.protocol.NotifAvatar
import com.pelnefen.mitten.protocol.NotifBacklog
import com.pelnefen.mitten.protocol.NotifBacklogAck
import com.pelnefen.mitten.protocol.NotifCallAction
import com.pelnefen.mitten.protocol.NotifImageFull
import com.pelnefen.mitten.protocol.NotifImageGet
import com.pelnefen.mitten.protocol.NotifKey
import com.pelnefen.mitten.protocol.NotifPosted
import com.pelnefen.mitten.protocol.NotifReply
import com.pelnefen.mitten.protocol.NotifReplyResult
import com.pelnefen.mitten.protocol.NotifSnapshot
import com.pelnefen.mitten.protocol.OtpBody
import java.io.File
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notification jobs against the desktop stand-in; the listener is bound as Android binds it. */
@RunWith(RobolectricTestRunner::class)
class NotifBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = DesktopPeer()
    /**
     * Created fresh for each test in up(), and connected there so it can see notifications posted
     * during the test.
     */
    private lateinit var listener: Listener

    @Before fun up() {
        Host.setUp(app)
        peer.start()
        listener = Robolectric.buildService(Listener::class.java).create().get()
        listener.onListenerConnected()
    }

    @After fun down() {
        listener.onListenerDisconnected()
        Host.tearDown()
        peer.stop()
    }

    /** Connects and waits for the bridge to attach: its first act is the snapshot. */
    private fun connect(): NotifSnapshot {
        Host.connect(peer)
        // Returns the snapshot so a test can check what was already active at connect time.
        return peer.await("notif.snapshot", NotifSnapshot.serializer())
    }

    /**
     * Plain notification on channel "c" with title, text and any actions.
     */
    private fun note(title: String, text: String, vararg actions: Notification.Action) =
        Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(text).setActions(*actions).build()

    /** Posts as another app through the listener shadow, then tells the listener as the system does. */
    private fun post(pkg: String, id: Int, n: Notification): StatusBarNotification {
        // The shadow returns the new notification's key, which is then used to fetch the
        // StatusBarNotification the listener actually holds.
        val key = shadowOf(listener).addActiveNotification(pkg, id, n)
        return listener.getActiveNotifications(arrayOf(key)).single().also { listener.onNotificationPosted(it, null) }
    }

    /**
     * A reply action needs FLAG_MUTABLE so RemoteInput results can be added to its intent; other
     * actions stay immutable.
     */
    private fun action(title: String, intent: String, mutable: Boolean = false) = Notification.Action.Builder(
        null, title,
        PendingIntent.getBroadcast(app, 0, Intent(intent), if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE),
    )

    /**
     * The last broadcast with this action, or null if the app never fired it.
     */
    private fun fired(action: String) = shadowOf(app).broadcastIntents.lastOrNull { it.action == action }

    @Test fun forwarding() {
        // Switches CHAT on; SHOP is left off and so should never be forwarded.
        NotifPrefs.setApp(app, CHAT, true)
        val early = post(CHAT, 1, note("민지", "먼저 온 글")).key
        // A notification posted before connect shows up only in the snapshot.
        assertEquals(listOf(early), connect().items.map { it.key })
        post(SHOP, 2, note("세일", "오늘만 반값"))
        val sbn = post(CHAT, 3, note("민지", "내일 봐"))
        // Waits for the later CHAT notification by key, which proves everything posted before it
        // was already handled.
        val p = peer.await("notif.posted", NotifPosted.serializer()) { it.key == sbn.key }
        assertEquals("민지" to "내일 봐", p.title to p.text)
        listener.onNotificationRemoved(sbn, null)
        // Removal goes out as notif.removed with the same key.
        assertEquals(sbn.key, peer.await("notif.removed", NotifKey.serializer()).key)
        // The switched-off app posted before the last one and never went out.
        assertTrue(peer.received.none { it.type == "notif.posted" && SHOP in it.body.toString() })
    }

    @Test fun oneTimeCodes() {
        connect()
        post(SMS, 1, note("1588-0000", "[Web발신] 인증번호 [482913]를 입력해 주세요"))
        // The six-digit code in the text is sent as an otp envelope.
        assertEquals("482913", peer.await("otp", OtpBody.serializer()).code)
        NotifPrefs.setOtp(app, false)
        // With one-time codes off, the notification is still forwarded but no second otp follows.
        val off = post(SMS, 2, note("1588-0000", "인증번호 771204")).key
        try {
            // Waiting for this notification's notif.posted shows the phone has handled it before
            // the otp count is taken.
            peer.await("notif.posted", NotifPosted.serializer()) { it.key == off }
            assertEquals(1, peer.received.count { it.type == "otp" })
        } finally {
            // Restores the one-time code pref even if an assertion fails.
            NotifPrefs.setOtp(app, true)
        }
    }

    @Test fun reply() {
        connect()
        val reply = action("답장", "mitten.test.REPLY", mutable = true)
            .addRemoteInput(RemoteInput.Builder("text").build()).build()
        val key = post(WA, 1, note("민지", "뭐 해?", reply)).key
        val sent = peer.send("notif.reply", NotifReply.serializer(), NotifReply(key, "밥 먹어"))
        assertEquals(NotifReplyResult(true), peer.answer(sent, NotifReplyResult.serializer()))
        // The reply text arrives in the fired intent under the RemoteInput key "text".
        assertEquals("밥 먹어", RemoteInput.getResultsFromIntent(fired("mitten.test.REPLY")!!)!!.getCharSequence("text"))
        // A key that matches no active notification answers "not_found".
        val gone = peer.send("notif.reply", NotifReply.serializer(), NotifReply("0|gone|1|null|0", "밥 먹어"))
        assertEquals(NotifReplyResult(false, "not_found"), peer.answer(gone, NotifReplyResult.serializer()))
    }

    @Test fun dismissAndAct() {
        connect()
        val key = post(WA, 1, note("민지", "사진 봤어?", action("읽음으로 표시", "mitten.test.READ").build())).key
        // Asks by the action name "read", and the phone fires that notification's action intent.
        val sent = peer.send("notif.action", NotifCallAction.serializer(), NotifCallAction(key, "read"))
        assertEquals(NotifActionResult(true), peer.answer(sent, NotifActionResult.serializer()))
        assertNotNull(fired("mitten.test.READ"))
        peer.send("notif.dismiss", NotifKey.serializer(), NotifKey(key))
        // Dismissal has no reply, so the test waits until the listener no longer holds the key.
        assertTrue(Host.pump { listener.activeNotifications.none { it.key == key } })
        val gone = peer.send("notif.action", NotifCallAction.serializer(), NotifCallAction(key, "read"))
        // Once dismissed, the same action answers "not_found".
        assertEquals(NotifActionResult(false, "not_found"), peer.answer(gone, NotifActionResult.serializer()))
    }

    @Test fun callNotificationActionsUseItsIntents() {
        connect()
        fun intent(action: String) = PendingIntent.getBroadcast(app, 0, Intent(action), PendingIntent.FLAG_IMMUTABLE)
        // An incoming CallStyle notification with separate decline and answer intents.
        val ringing = Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).setCategory(Notification.CATEGORY_CALL)
            .setStyle(Notification.CallStyle.forIncomingCall(
                Person.Builder().setName("엄마").build(), intent("mitten.test.DECLINE"), intent("mitten.test.ANSWER"),
            )).build()
        val key = post(DIALER, 1, ringing).key
        // Each peer action must fire its own matching intent from the call style.
        for ((action, intent) in listOf("answer" to "mitten.test.ANSWER", "decline" to "mitten.test.DECLINE")) {
            val sent = peer.send("notif.action", NotifCallAction.serializer(), NotifCallAction(key, action))
            assertEquals(NotifActionResult(true), peer.answer(sent, NotifActionResult.serializer()))
            // The action name serves as the assertion message so a failure says which one broke.
            assertNotNull(action, fired(intent))
        }
    }

    @Test fun images() {
        // Installs the package so its application icon can be looked up and sent.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WA
            applicationInfo = ApplicationInfo().apply { packageName = WA }
        })
        shadowOf(app.packageManager).setApplicationIcon(WA, ColorDrawable(Color.GREEN))
        connect()
        // A 64×64 avatar for the message's sender.
        val face = Icon.createWithBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val n = Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setStyle(Notification.MessagingStyle(Person.Builder().setName("나").build())
                .addMessage("이거 봐", 5_000L, Person.Builder().setName("민지").setIcon(face).build()))
            .build()
        // An 800×600 picture, large enough that the inline copy is smaller than the full one.
        n.extras.putParcelable(Notification.EXTRA_PICTURE, Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888))
        val key = post(WA, 1, n).key
        val m = peer.await("notif.posted", NotifPosted.serializer()) { it.key == key }.messages!!.single()
        // The picture rides inline as a small JPEG; its full size comes on request.
        assertTrue(m.hasImage && m.image!!.isNotEmpty())
        // The avatar is sent separately, under the hash the message refers to.
        assertEquals(m.senderAvatar, peer.await("notif.avatar", NotifAvatar.serializer()).hash)
        assertEquals(WA, peer.await("app.icon", AppIcon.serializer()).pkg)
        // Asks for the full image by notification key and the message's timestamp 5_000.
        val get = peer.send("notif.image.get", NotifImageGet.serializer(), NotifImageGet(key, 5_000L))
        assertTrue(peer.answer(get, NotifImageFull.serializer()).image!!.length > m.image!!.length)
    }

    @Test fun backlog() {
        connect()
        peer.stop()
        // With the peer gone, new notifications must go to the backlog.
        assertTrue(Host.pump { Link.state.value.status == LinkState.Status.WAITING })
        // An id of its own: items other tests left in the backlog may go out here too.
        val key = post(WA, 9, note("민지", "끊긴 동안 온 글")).key
        // Kept encrypted under the key store's key.
        val file = File(app.filesDir, "notif-backlog.bin")
        // Waits until the backlog has been written to disk.
        assertTrue(Host.pump { file.exists() })
        // The text of the notification must not be readable in the file.
        assertFalse("끊긴" in file.readBytes().decodeToString())
        peer.start()
        // Waits for a notif.backlog batch that contains this notification.
        val items = peer.await("notif.backlog", NotifBacklog.serializer()) { b -> b.items.any { it.notif.key == key } }.items
        // Acknowledges up to the highest seq in the batch received.
        peer.send("notif.backlog.ack", NotifBacklogAck.serializer(), NotifBacklogAck(items.maxOf { it.seq }))
        // After the ack, the pending backlog no longer holds this notification.
        assertTrue(Host.pump { NotifBacklogStore.pending(app).get().flatten().none { it.notif.key == key } })
    }

    /**
     * Package names used to post notifications as other apps.
     */
    private companion object {
        const val CHAT = "org.example.chat"
        const val SHOP = "org.example.shop"
        const val WA = "com.whatsapp"
        const val SMS = "com.google.android.apps.messaging"
        const val DIALER = "com.google.android.dialer"
    }
}
