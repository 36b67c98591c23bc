/*
 * Drives file transfer between the app and a DesktopPeer. Shares go in through ShareActivity and
 * must arrive in peer.inbox. Offers from the peer must land under Download/Mitten, and recordings
 * added to the media store are sent once the watch is on. The file-level helpers below are shared
 * with ClipTest: connect waits for both bridges, media inserts a file as another app would,
 * offerFile registers a file with the peer before offering it, and endFileThreads stops the app's
 * sender thread between tests. Results are read from peer messages, notification texts and bytes
 * on disk.
 */
package com.pelnefen.mitten.files

import android.app.Application
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.pelnefen.mitten.clip.ClipLink
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.protocol.ClipSet
import com.pelnefen.mitten.protocol.FileAccept
import com.pelnefen.mitten.protocol.FileDone
import com.pelnefen.mitten.protocol.FileHash
import com.pelnefen.mitten.protocol.FileOffer
import com.pelnefen.mitten.protocol.FileReject
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import kotlin.random.Random
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import mitten.host.providers.MediaStoreProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sharing to the Mac, receiving from it, resuming and the recording watch, against the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = DesktopPeer()

    @Before fun up() { Host.setUp(app); MediaStoreProvider.install(); peer.start() }
    /**
     * The same teardown order as ClipTest: host, then peer, then any leftover sender threads.
     */
    @After fun down() { Host.tearDown(); peer.stop(); endFileThreads() }

    private fun sha(f: File) = f.inputStream().use { FileHash.sha256(it) }

    /**
     * Every posted notification reduced to "title / text", which the tests match as a whole string
     * or by prefix.
     */
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") + " / " + it.extras.getString("android.text") }

    /**
     * The first file.done the peer received for this id, or null while none has arrived.
     */
    private fun done(id: String) = peer.received.filter { it.type == "file.done" }
        .map { it.body(FileDone.serializer()) }.firstOrNull { it.transferId == id }

    /**
     * Builds the share intent as another app would. A single URI goes in EXTRA_STREAM with
     * ACTION_SEND, and several go in as a list with ACTION_SEND_MULTIPLE. Text goes in EXTRA_TEXT,
     * so text with no URIs gives ACTION_SEND without a stream.
     */
    private fun share(vararg uris: Uri, text: String? = null) = Robolectric.buildActivity(ShareActivity::class.java,
        Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
            if (uris.size > 1) putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.toList()))
            else uris.firstOrNull()?.let { putExtra(Intent.EXTRA_STREAM, it) }
            text?.let { putExtra(Intent.EXTRA_TEXT, it) }
        }).setup()

    @Test fun shareFilesToMac() {
        connect(peer)
        // The share shortcut is up for the paired Mac.
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        // Exactly one dynamic shortcut, whose id is built from the stored pairing's fingerprint.
        assertEquals(listOf("mac:${PairingStore.load(app)!!.fp}"), shortcuts.map { it.id })

        val a = media(app, MediaStore.Downloads.EXTERNAL_CONTENT_URI, "보고서.pdf", Random.nextBytes(700_000))
        val b = media(app, MediaStore.Downloads.EXTERNAL_CONTENT_URI, "b.txt", "hello".toByteArray())
        share(a, b)
        // Waits until both files exist and FileBridge.idle() holds, so the hash and count checks
        // that follow do not see a partial transfer.
        assertTrue(Host.pump { File(peer.inbox, "보고서.pdf").exists() && File(peer.inbox, "b.txt").exists() && FileBridge.idle() })
        // stored() resolves the media URI to its file on disk, so the sent bytes are compared with
        // the source by SHA-256.
        assertEquals(sha(stored(app, a)), sha(File(peer.inbox, "보고서.pdf")))
        assertEquals("hello", File(peer.inbox, "b.txt").readText())
        // One file.offer for each shared URI.
        assertEquals(2, peer.received.count { it.type == "file.offer" })
        assertTrue(Host.pump { "맥으로 보냈어요 / b.txt" in notes() })
    }

    @Test fun shareTextAndOwnUri() {
        connect(peer)
        // Text alone goes out as a clip.set with origin share, not as a file.
        share(text = "공유한 글")
        assertTrue(Host.pump { peer.last("clip.set") != null })
        assertEquals(ClipSet("공유한 글", "share"), peer.last("clip.set")!!.body(ClipSet.serializer()))
        // A URI of the app's own provider is not sent.
        share(Uri.parse("content://${app.packageName}.fileprovider/clip/clipboard.png"))
        // The toast is read at once, without pumping, and no file.offer may follow.
        assertEquals("파일만 맥으로 보낼 수 있어요", ShadowToast.getTextOfLatestToast())
        assertEquals(0, peer.received.count { it.type == "file.offer" })
    }

    @Test fun receiveFromMac() {
        connect(peer)
        val src = temp("사진.jpg", Random.nextBytes(600_000))
        // sendFile returns the transfer id the peer used, which is the key for the file.done
        // lookup.
        val id = peer.sendFile(src, "image/jpeg")
        assertTrue(Host.pump { done(id) != null })
        assertEquals(FileDone(id, true), done(id))
        // The file is expected under external storage in Download/Mitten, keeping its original
        // name.
        val got = File(Environment.getExternalStorageDirectory(), "Download/Mitten/사진.jpg")
        assertEquals(sha(src), sha(got))
        assertTrue(Host.pump { "맥에서 받았어요 / 사진.jpg · 다운로드/Mitten" in notes() })
    }

    @Test fun receiveErrors() {
        connect(peer)
        // The Mac's bytes differ from the offered hash: done with "hash", nothing kept.
        val src = temp("a.bin", ByteArray(300_000))
        val id = peer.sendFile(src)
        // The offer went out while src held zeros; rewriting it with ones makes the served bytes
        // differ from the offered hash.
        src.writeBytes(ByteArray(300_000) { 1 })
        assertTrue(Host.pump { done(id) != null })
        assertEquals(FileDone(id, false, "hash"), done(id))
        // The failed download must be removed from Download/Mitten, not left there partly written.
        assertTrue(Host.pump { !File(Environment.getExternalStorageDirectory(), "Download/Mitten/a.bin").exists() })
        assertTrue(Host.pump { "맥에서 받지 못했어요 / a.bin · 받은 내용이 원본과 달라요" in notes() })

        // Over 2 GB is refused up front.
        val big = peer.send("file.offer", FileOffer.serializer(), FileOffer("big1", "big.iso", 3L shl 30, "application/octet-stream", "0".repeat(64)))
        // 3 shl 30 is 3,221,225,472 bytes, over 2 GB, so the app rejects the offer without
        // accepting it.
        assertTrue(Host.pump { peer.last("file.reject") != null })
        assertEquals(FileReject("big1", "too_large"), peer.last("file.reject")!!.body(FileReject.serializer()))
        // The reject's re field names the id of the offer message that caused it.
        assertEquals(big.id, peer.last("file.reject")!!.re)
    }

    @Test fun resumeAfterCut() {
        connect(peer)
        val whole = Random.nextBytes(1_000_000)
        // half holds the first 400,000 of the 1,000,000 random bytes, while the offer declares the
        // full size and the hash of all of them.
        val half = temp("half", whole.copyOf(400_000))
        val offer = FileOffer("resume1", "긴 파일.bin", whole.size.toLong(), "application/octet-stream",
            FileHash.sha256(whole.inputStream()))
        // The Mac has only the first 400 000 bytes to give, then the connection is cut.
        peer.offerFile(half, offer)
        val part = File(Environment.getExternalStorageDirectory(), "Download/Mitten/긴 파일.bin")
        // Waits until the file on disk reaches 400,000 bytes, that is, until the peer has sent
        // everything it had.
        assertTrue(Host.pump { part.length() == 400_000L })
        // Stopping the peer cuts the link in mid-transfer; the app must then post a paused notice.
        peer.stop()
        assertTrue(Host.pump { notes().any { it.startsWith("받기가 잠시 멈췄어요 / 긴 파일.bin") } })
        peer.start()
        // After the restart, waits until both the peer and the app's FileBridge are connected
        // before offering again.
        assertTrue(Host.pump { peer.connected && FileBridge.connected() })
        // The same offer with the same transfer id, now served from the whole payload.
        peer.offerFile(temp("whole", whole), offer)
        assertTrue(Host.pump { done("resume1") != null })
        assertEquals(FileDone("resume1", true), done("resume1"))
        // The second accept took up where the stored part ends.
        assertEquals(listOf(0L, 400_000L), peer.received.filter { it.type == "file.accept" }
            .map { it.body(FileAccept.serializer()).offset })
        // The file now equals the whole payload, so the bytes sent after the restart were added
        // from offset 400,000.
        assertArrayEquals(whole, part.readBytes())
    }

    @Test fun newRecordingIsSent() {
        RecordingWatch.setEnabled(app, true)
        // A recording from before the switch is left alone; one made after it is sent.
        media(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "old.m4a", ByteArray(10), "Recordings/", added = -5)
        Thread.sleep(1_100)
        // Sleeping 1.1 s puts this recording at least one whole second after the watch was
        // enabled, since DATE_ADDED counts seconds.
        media(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "회의.m4a", Random.nextBytes(50_000), "Recordings/")
        connect(peer)
        // The recording was added before connecting; it is sent once the link is up.
        assertTrue(Host.pump { File(peer.inbox, "회의.m4a").exists() && FileBridge.idle() })
        // Only the new recording was offered; old.m4a, dated 5 s back, was left alone.
        assertEquals(listOf("회의.m4a"), peer.received.filter { it.type == "file.offer" }.map { it.body(FileOffer.serializer()).name })
    }

    /**
     * Each call makes its own temp directory, so two files with the same name never collide.
     */
    private fun temp(name: String, bytes: ByteArray) =
        File(Files.createTempDirectory("mac").toFile(), name).apply { writeBytes(bytes) }
}

/** Pairs and connects, then waits for the file and clipboard bridges, which attach just after CONNECTED. */
internal fun connect(peer: DesktopPeer) {
    Host.connect(peer)
    // Host.connect hands the peer to the app; the pump then waits until FileBridge is connected
    // and ClipLink reports imageReady.
    assertTrue(Host.pump { FileBridge.connected() && ClipLink.imageReady() })
}

/** Adds a finished file to the media store, as another app (and the scanner) would: written a while ago. */
internal fun media(app: Application, collection: Uri, name: String, bytes: ByteArray, dir: String? = null,
                   added: Long = 0, pending: Boolean = false, mime: String? = null): Uri {
    // Seconds since the epoch, the unit the MediaStore date columns use.
    val now = System.currentTimeMillis() / 1000
    val uri = app.contentResolver.insert(collection, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        dir?.let { put(MediaStore.MediaColumns.RELATIVE_PATH, it) }
        // added shifts DATE_ADDED by that many seconds; a negative value dates the file earlier,
        // as -5 does for old.m4a.
        put(MediaStore.MediaColumns.DATE_ADDED, now + added)
        // DATE_MODIFIED is set 10 s back, so the file looks as if it was written a while ago.
        put(MediaStore.MediaColumns.DATE_MODIFIED, now - 10)
        // With pending, IS_PENDING stays 1, and the caller publishes the file later by clearing
        // it.
        if (pending) put(MediaStore.MediaColumns.IS_PENDING, 1)
        mime?.let { put(MediaStore.MediaColumns.MIME_TYPE, it) }
    })!!
    // The bytes are written through a file descriptor opened for writing on the inserted URI.
    app.contentResolver.openFileDescriptor(uri, "w")!!.use { FileOutputStream(it.fileDescriptor).write(bytes) }
    return uri
}

/**
 * Reads the DATA column of the first row for the URI and wraps that path as a File.
 */
internal fun stored(app: Application, uri: Uri): File = app.contentResolver
    .query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)) }

/** Offers [file] under [offer] (its own id, purpose, origin, hash), so the peer serves it when accepted. */
internal fun DesktopPeer.offerFile(file: File, offer: FileOffer) {
    @Suppress("UNCHECKED_CAST")
    val offered = DesktopPeer::class.java.getDeclaredField("offered").apply { isAccessible = true }.get(this) as MutableMap<String, File>
    // Filled in before the offer is sent, so an accept that arrives at once already finds the
    // file.
    offered[offer.transferId] = file
    send("file.offer", FileOffer.serializer(), offer)
}

/** The app's file sender ends with the process; the next test's app starts its own. */
internal fun endFileThreads() {
    // Every live thread named file-out, whichever test's app started it.
    Thread.getAllStackTraces().keys.filter { it.name == "file-out" }.forEach {
        // Any exception the interrupted thread then throws uncaught is swallowed.
        it.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        it.interrupt()
        // Waits up to 5 s for each thread to end before the next test begins.
        it.join(5_000)
    }
}
