/*
 * Exercises the pairing link end to end under Robolectric by starting the app's link jobs against
 * a DesktopPeer and then waiting through Host.pump until the shared state settles. Each test calls
 * Link entry points (pair, retry, unpair) or acts on the peer (stop, forget, unpair). It then
 * checks the results in four places: Link.state, PairingStore, the running ConnectionService, and
 * the envelopes the peer received. Host.setUp runs before peer.start, and teardown stops both
 * after each test, so every test begins unpaired and disconnected.
 */
package com.pelnefen.mitten.link

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.pelnefen.mitten.protocol.ErrorBody
import com.pelnefen.mitten.protocol.PairUri
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The link jobs against the desktop stand-in, started as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = DesktopPeer()
    /**
     * A getter rather than a stored value, so each Host.pump predicate re-reads the current global
     * Link.state on every poll.
     */
    private val status get() = Link.state.value.status

    @Before fun up() { Host.setUp(app); peer.start() }
    @After fun down() { Host.tearDown(); peer.stop() }

    /**
     * True while ConnectionService's class name is among Host.services, which is how these tests
     * tell that the service was started or stopped.
     */
    private fun running() = ConnectionService::class.java.name in Host.services

    /**
     * Turns each posted notification into "title / text", so a test can match both parts with one
     * string, e.g. peer name + " / " + the connected text.
     */
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") + " / " + it.extras.getString("android.text") }

    @Test fun pairing() {
        // A wrong token and a certificate that isn't the link's each end in IDLE with their message.
        val link = peer.link()
        // The regex swaps the hex token after "&t=" for "00", so the peer refuses the token and
        // the link must fall back to IDLE with a message in detail.
        Link.pair(app, link.replace(Regex("&t=[0-9a-f]+"), "&t=00"))
        assertTrue(Host.pump { status == LinkState.Status.IDLE && Link.state.value.detail != null })
        assertTrue(Link.state.value.detail!!.startsWith("QR 이 만료됐거나"))
        // Puts 64 hex characters ("abab…") where the peer's fingerprint was, so the certificate
        // the peer presents no longer matches the link.
        Link.pair(app, link.replace(peer.fp, "ab".repeat(32)))
        assertTrue(Host.pump { status == LinkState.Status.IDLE && Link.state.value.detail!!.startsWith("QR 에 담긴 맥이 아니") })
        // Neither failed attempt leaves a pairing behind.
        assertNull(PairingStore.load(app))
        // A link that is no URI at all, here a name with a plain space, is refused as the parser promises.
        assertThrows(IllegalArgumentException::class.java) { PairUri.parse(link.replace("&n=", "&n=My Mac")) }

        // The unaltered link succeeds: the service starts and the store holds the peer's
        // fingerprint, name, the loopback host and its port.
        Link.pair(app, link)
        assertTrue(Host.pump { running() })
        val mac = PairingStore.load(app)!!
        assertEquals(peer.fp, mac.fp)
        assertEquals(peer.name, mac.name)
        assertEquals(listOf("127.0.0.1") to peer.port, mac.hosts to mac.port)
    }

    @Test fun session() {
        Host.connect(peer)
        // The phone's hello must advertise exactly Link.CAPABILITIES.
        assertEquals(Link.CAPABILITIES, peer.last("hello")!!.body(com.pelnefen.mitten.protocol.Hello.serializer()).capabilities)
        assertTrue(Host.pump { "${peer.name} / 연결됨" in notes() })
        // The phone pings at once; a ping from the peer gets a pong.
        assertTrue(Host.pump { peer.last("ping") != null })
        val ping = peer.send("ping")
        // A pong counts only when its re field points back at the ping the peer sent.
        assertTrue(Host.pump { peer.last("pong")?.re == ping.id })
    }

    @Test fun reconnectsAfterPeerRestart() {
        Host.connect(peer)
        peer.stop()
        assertTrue(Host.pump { status == LinkState.Status.WAITING })
        peer.start()
        assertTrue(Host.pump { status == LinkState.Status.CONNECTED })
        // One hello per connection: the first from Host.connect and the second after the peer came
        // back, so exactly two.
        assertEquals(2, peer.received.count { it.type == "hello" })
    }

    @Test fun rejectedAfterThreeRefusalsThenRetry() {
        Host.connect(peer)
        val phone = peer.phone
        peer.forget()
        // Wider wait of 60_000 because the peer, having forgotten the phone, must refuse it three
        // times before the link gives up as REJECTED.
        assertTrue(Host.pump(60_000) { status == LinkState.Status.REJECTED })
        assertTrue(PairingStore.load(app)!!.rejectedByMac)
        assertTrue(Host.pump { !running() })

        // Restores the phone's identity on the peer, so the explicit retry can connect and clear
        // the rejectedByMac flag.
        peer.phone = phone
        Link.retry(app)
        assertTrue(Host.pump { status == LinkState.Status.CONNECTED })
        assertFalse(PairingStore.load(app)!!.rejectedByMac)
    }

    @Test fun unpairFromPhone() {
        Host.connect(peer)
        Link.unpair(app)
        // Unpairing from the phone must both tell the peer and stop the service, after which the
        // store, the peer's record of the phone and the status are all cleared.
        assertTrue(Host.pump { peer.last("unpair") != null && !running() })
        assertNull(PairingStore.load(app))
        assertNull(peer.phone)
        assertEquals(LinkState.Status.IDLE, status)
    }

    @Test fun unpairFromPeer() {
        Host.connect(peer)
        peer.unpair()
        // A peer-side unpair also lands in IDLE, and its message shows both in detail and as a
        // notification naming the peer.
        assertTrue(Host.pump { status == LinkState.Status.IDLE && !running() })
        assertNull(PairingStore.load(app))
        assertEquals("맥에서 페어링을 해제했어요", Link.state.value.detail)
        assertTrue("맥에서 페어링을 해제했어요 / ${peer.name}와 다시 연결하려면 앱에서 다시 페어링해 주세요" in notes())
    }

    @Test fun bootStartsServiceWhenPaired() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Predicate is always false, so this just runs the system for 1_000 before checking that
        // boot without a pairing starts nothing.
        Host.pump(1_000) { false }
        assertFalse(running())

        Host.connect(peer)
        // After Host.connect has stored a pairing, tearDown stops everything so the boot broadcast
        // alone must bring the service back and send a second hello.
        Host.tearDown()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Host.pump { running() && peer.received.count { it.type == "hello" } == 2 })
    }

    @Test fun unknownTypeGetsUnsupported() {
        Host.connect(peer)
        val sent = peer.send("mac.unknown")
        // An unknown type gets an error envelope tied to the sent id, with code "unsupported" and
        // the offending type as detail.
        assertTrue(Host.pump { peer.last("error")?.re == sent.id })
        assertEquals(ErrorBody("unsupported", "mac.unknown"), peer.last("error")!!.body(ErrorBody.serializer()))
    }
}
