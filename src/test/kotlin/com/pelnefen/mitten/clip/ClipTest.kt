/*
 * Exercises the clipboard in both directions between the app and a DesktopPeer. Text and images
 * sent by the peer must land on the device clipboard. ClipSendActivity, opened by the notification
 * or by ClipAuto's signals, must push the device clipboard out as clip.set messages. Each test
 * starts with Host.setUp, a freshly installed MediaStoreProvider and a started peer, and down()
 * stops all of them along with any leftover file-out threads. Outgoing traffic is read back from
 * peer.received, and every wait goes through Host.pump, which returns whether its condition came
 * true.
 */
package com.pelnefen.mitten.clip

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.pelnefen.mitten.files.connect
import com.pelnefen.mitten.files.endFileThreads
import com.pelnefen.mitten.files.media
import com.pelnefen.mitten.files.offerFile
import com.pelnefen.mitten.protocol.ClipSet
import com.pelnefen.mitten.protocol.FileDone
import com.pelnefen.mitten.protocol.FileHash
import com.pelnefen.mitten.protocol.FileOffer
import com.pelnefen.mitten.protocol.FileReject
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import mitten.host.providers.MediaStoreProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Clipboard both ways, the notification's send, automatic copies and screenshots, against the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClipTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = DesktopPeer()
    /**
     * A getter, so the ClipboardManager is fetched from the application on every use rather than
     * held.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)

    @Before fun up() { Host.setUp(app); MediaStoreProvider.install(); peer.start() }
    /**
     * endFileThreads runs after the peer stops, so no sender thread from this test's app outlives
     * it.
     */
    @After fun down() { Host.tearDown(); peer.stop(); endFileThreads() }

    /**
     * Every clip.set the peer has received so far, decoded in arrival order; tests compare the
     * whole list to count sends.
     */
    private fun sets() = peer.received.filter { it.type == "clip.set" }.map { it.body(ClipSet.serializer()) }

    /** Opens ClipSendActivity as the system would, up to window focus. */
    private fun open(intent: Intent) {
        // Runs setup and then reports window focus, so whatever the activity does on gaining focus
        // has run before the test checks the peer.
        Robolectric.buildActivity(ClipSendActivity::class.java, intent).setup().windowFocusChanged(true)
    }

    @Test fun clipFromMac() {
        connect(peer)
        peer.send("clip.set", ClipSet.serializer(), ClipSet("맥에서 복사", "manual", sensitive = true))
        assertTrue(Host.pump { clipboard.primaryClip?.getItemAt(0)?.text == "맥에서 복사" })
        // The sensitive flag from ClipSet must arrive as the IS_SENSITIVE extra on the clip's
        // description.
        assertTrue(clipboard.primaryClipDescription!!.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
    }

    @Test fun notificationSendsClipboard() {
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "폰에서 복사"))
        // With no session there is nothing to send to.
        open(ClipSendActivity.intent(app, "notif"))
        // With no session, a toast is the only result the test can observe.
        assertTrue(Host.pump { ShadowToast.getTextOfLatestToast() == "맥과 연결돼 있지 않아요" })

        connect(peer)
        open(ClipSendActivity.intent(app, "notif"))
        assertTrue(Host.pump { sets().isNotEmpty() })
        // Exactly one clip.set, carrying the copied text and the origin notif that was passed to
        // ClipSendActivity.intent.
        assertEquals(listOf(ClipSet("폰에서 복사", "notif")), sets())
        assertTrue(Host.pump { ShadowToast.getTextOfLatestToast() == "맥 클립보드로 보냈어요" })
    }

    @Test fun autoSendsCopies() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, ClipAuto::class.java).flattenToString())
        // With the component listed in the secure accessibility setting, serviceOn must report the
        // service as on.
        assertTrue(ClipAuto.serviceOn(app))
        ClipAuto.setWanted(app, true)
        connect(peer)
        val service = Robolectric.buildService(ClipAuto::class.java).create()
        val svc = service.get()
        // onServiceConnected is protected on AccessibilityService, so the test calls it by
        // reflection, as the system would after binding.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        // Wanted before consent was asked: the running service records it.
        assertTrue(ClipAuto.connected)
        assertEquals(1, ClipAuto.consentVersion(app))

        // Delivers one accessibility event carrying the text to the service, then returns the next
        // activity the app started, or null if it started none.
        fun signal(type: Int, text: String): Intent? {
            svc.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { this.text.add(text) })
            return shadowOf(app).nextStartedActivity
        }
        fun tap() = signal(AccessibilityEvent.TYPE_VIEW_CLICKED, "복사")
        fun toast() = signal(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "클립보드에 복사되었습니다")

        // Another app copies: the tap on 「복사」 opens the sender, the toast right after is the same copy.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "다른 앱의 글"))
        // The device stamps a copy in the currentTimeMillis base; Robolectric's clipboard uses uptime.
        ReflectionHelpers.callInstanceMethod<Unit>(clipboard.primaryClipDescription, "setTimestamp",
            ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, System.currentTimeMillis()))
        val first = tap()!!
        // Null: the toast signals the same copy the tap already announced, so no second sender is
        // started.
        assertNull(toast())
        open(first)
        assertTrue(Host.pump { sets().isNotEmpty() })
        assertEquals(listOf(ClipSet("다른 앱의 글", "auto-phone")), sets())

        // A later signal for the same copy sends nothing.
        Thread.sleep(1_600)
        // After 1.6 s the toast does start the sender, but opening it adds no clip.set; the final
        // count of one confirms this.
        open(toast()!!)
        // What the Mac put on the clipboard is not sent back: not right after the write, nor later.
        Thread.sleep(1_600)
        // The peer writes its own text to the device clipboard; the signals that follow must not
        // echo it back.
        peer.send("clip.set", ClipSet.serializer(), ClipSet("맥의 글"))
        assertTrue(Host.pump { clipboard.primaryClip?.getItemAt(0)?.text == "맥의 글" })
        // Right after the peer's write, a signal starts nothing.
        assertNull(toast())
        Thread.sleep(1_600)
        // 1.6 s later a signal starts the sender again, but opening it must still not send the
        // peer's text.
        open(toast()!!)
        // Pumps for 500 ms with a condition that never holds, only to give any stray send time to
        // reach the peer before counting.
        Host.pump(500) { false }
        // Still only the first auto-phone copy: neither the repeated toast nor the peer's own text
        // was sent.
        assertEquals(1, sets().size)
        service.destroy()
        // Destroying the service must clear the connected flag.
        assertFalse(ClipAuto.connected)
    }

    @Test fun imageFromMac() {
        connect(peer)
        val png = Random.nextBytes(100_000)
        val src = File(Files.createTempDirectory("mac").toFile(), "s.png").apply { writeBytes(png) }
        // Random bytes are offered as a clip image with their real SHA-256, and the peer serves
        // src once the app accepts.
        peer.offerFile(src, FileOffer("img1", "s.png", png.size.toLong(), "image/png", FileHash.sha256(png.inputStream()), "clip", "manual"))
        assertTrue(Host.pump { clipboard.primaryClip?.getItemAt(0)?.uri != null })
        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        // The image must be exposed through the app's own fileprovider at clip/clipboard.png, not
        // as a plain file path.
        assertEquals("content://${app.packageName}.fileprovider/clip/clipboard.png", uri.toString())
        assertArrayEquals(png, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertTrue(Host.pump { peer.last("file.done") != null })
        // The transfer must also close with a file.done reporting success for img1.
        assertEquals(FileDone("img1", true), peer.last("file.done")!!.body(FileDone.serializer()))

        // A clip that is not an image is refused.
        peer.send("file.offer", FileOffer.serializer(), FileOffer("img2", "a.txt", 3, "text/plain", "0".repeat(64), "clip"))
        assertTrue(Host.pump { peer.last("file.reject") != null })
        // A clip offer whose mime is text/plain is refused with bad_offer, naming img2.
        assertEquals(FileReject("img2", "bad_offer"), peer.last("file.reject")!!.body(FileReject.serializer()))
    }

    @Test fun newScreenshotGoesToMacClipboard() {
        ScreenshotWatch.setEnabled(app, true)
        connect(peer)
        // Waits just over a second, so the screenshot's DATE_ADDED, counted in whole seconds,
        // falls in a later second than the moment the watch was enabled.
        Thread.sleep(1_100)
        val png = Random.nextBytes(80_000)
        // The screenshot app writes the file pending and then publishes it.
        val shot = media(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Screenshot_1.png", png,
            "Pictures/Screenshots/", pending = true, mime = "image/png")
        // While IS_PENDING is 1, 300 ms of pumping must produce no file.offer.
        Host.pump(300) { false }
        assertNull(peer.last("file.offer"))
        // Clearing IS_PENDING publishes the file, which is the change the watch must react to.
        app.contentResolver.update(shot, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        assertTrue(Host.pump { File(peer.inbox, "clipboard.png").exists() })
        val offer = peer.last("file.offer")!!.body(FileOffer.serializer())
        // The offer must mark a clipboard image, sent automatically, with the PNG mime type.
        assertEquals(listOf("clip", "auto", "image/png"), listOf(offer.purpose, offer.origin, offer.mime))
        assertArrayEquals(png, File(peer.inbox, "clipboard.png").readBytes())
    }
}
