package com.pelnefen.mitten

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.pelnefen.mitten.link.Link
import com.pelnefen.mitten.link.LinkState
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.notif.NotifPrefs
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import stubs.screen.Screen

/**
 * The screens as the launcher opens them, driven by taps at the points where they draw
 * (411 × 891 px at the test density).
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = DesktopPeer()
    private lateinit var launched: ActivityController<MainActivity>

    @Before fun up() { Host.setUp(app); peer.start() }
    @After fun down() { Host.tearDown(); peer.stop() }

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        launched = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        play(1_000)
        return launched.get()
    }

    /**
     * Plays the system for [ms], the looper's clock included so frames and animations run, and
     * at least as long in real time so the link's threads and the peer get along too.
     */
    private fun play(ms: Long, until: () -> Boolean = { false }): Boolean {
        repeat((ms / 20).toInt()) {
            Host.pump(0) { true }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun MainActivity.tap(x: Int, y: Int) {
        Screen.tap(this, x.toFloat(), y.toFloat())
        play(1_000)
    }

    /** Distinct colours on a grid of the screen: 1 when nothing is drawn. */
    private fun MainActivity.colours(name: String): Int {
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        Screen.render(this, file)
        val img = ImageIO.read(file)
        return (0 until img.height step 4).flatMap { y -> (0 until img.width step 4).map { x -> img.getRGB(x, y) } }.toSet().size
    }

    @Test fun unpairedScreenThenPairingLink() {
        val a = launch()
        assertEquals(MainActivity.Guide.INTRO, a.guide)
        a.tap(205, 333) // 시작하기
        assertNull(a.guide)
        assertTrue(a.colours("unpaired") > 10)
        // The link arrives as the camera hands it on; once paired the guide opens at its first card.
        launched.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(peer.link())))
        assertTrue(play(30_000) { Link.state.value.status == LinkState.Status.CONNECTED })
        play(500)
        assertEquals(MainActivity.Guide.CARD, a.guide)
    }

    @Test fun homeThenSettingsAndMac() {
        Host.connect(peer)
        val a = launch()
        assertNull(a.guide)
        assertTrue(a.colours("home") > 10)
        val otp = NotifPrefs.settings(app).otpEnabled
        a.tap(205, 436) // 인증번호 자동 복사
        assertEquals(!otp, NotifPrefs.settings(app).otpEnabled)
        a.tap(378, 32) // 설정
        a.tap(205, 565) // 어둡게
        assertEquals(ThemeMode.DARK, ThemePrefs.mode)
        a.tap(205, 137) // 페어링된 맥
        a.tap(205, 285) // 페어링 해제
        a.tap(311, 503) // 해제
        assertTrue(play(10_000) { peer.last("unpair") != null })
        assertNull(PairingStore.load(app))
    }

    @Test fun filterTogglesAnApp() {
        val kakao = "com.kakao.talk"
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = kakao
                applicationInfo = ApplicationInfo().apply { packageName = kakao; nonLocalizedLabel = "카카오톡" }
            },
        )
        Host.connect(peer)
        val a = launch()
        a.tap(205, 288) // 맥에서 보기
        play(1_000)
        a.tap(205, 197) // 카카오톡
        assertFalse(NotifPrefs.settings(app).appEnabled(kakao))
        Screen.back(a)
        play(1_000)
        val otp = NotifPrefs.settings(app).otpEnabled
        a.tap(205, 436) // back on HOME: 인증번호 자동 복사
        assertEquals(!otp, NotifPrefs.settings(app).otpEnabled)
    }
}
