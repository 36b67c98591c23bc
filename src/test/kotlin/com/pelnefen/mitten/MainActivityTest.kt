package com.pelnefen.mitten

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.pelnefen.mitten.link.Link
import com.pelnefen.mitten.link.LinkState
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.notif.NotifPrefs
import com.pelnefen.mitten.stats.loadBetaName
import com.pelnefen.mitten.update.UpdateCheck
import com.pelnefen.mitten.update.UpdateInstaller
import com.pelnefen.mitten.update.UpdateInstaller.State
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import mitten.host.feed.Feed
import mitten.host.feed.ReleaseApk
import mitten.host.feed.ShadowIncremental
import mitten.host.feed.ShadowMappedApk
import mitten.host.feed.ShadowRealSigningInfo
import mitten.host.feed.ShadowSystemSession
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
import org.robolectric.annotation.Config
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

    /** The text of HOME's update notice as drawn (dark pixels of its lines), the screen kept as [name].png. */
    private fun MainActivity.notice(name: String): List<Boolean> {
        play(300)
        colours(name)
        val img = ImageIO.read(File("target/screens/$name.png"))
        return (225 until 275).flatMap { y -> (36 until 380).map { x -> (img.getRGB(x, y) shr 8 and 0xff) < 160 } }
    }

    @Test @Config(shadows = [ShadowMappedApk::class, ShadowIncremental::class, ShadowRealSigningInfo::class, ShadowSystemSession::class])
    fun updateNoticeOnHomeFollowsTheInstall() {
        ReleaseApk.install(app)
        val feed = Feed("0.4.6", 551, ReleaseApk.build(Files.createTempDirectory("mitten-feed").toFile(), "0.4.6", 551)).start()
        try {
            Host.connect(peer)
            val a = launch()
            assertTrue(play(10_000) { UpdateCheck.cached(app) != null })
            val idle = a.notice("update-idle") // 새 버전 0.4.6 · 눌러서 업데이트하기
            feed.cutAfter = 100_000
            a.tap(205, 248)
            assertTrue(play(20_000) { UpdateInstaller.state.value is State.Failed })
            val cut = a.notice("update-cut") // 받다가 끊겼어요…
            a.tap(205, 248)
            assertTrue(play(20_000) { UpdateInstaller.state.value == State.NeedsPermission(false) })
            val allow = a.notice("update-allow") // 눌러서 이 앱의 설치를 허용해 주세요
            a.tap(205, 248)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            launched.pause().resume()
            assertEquals(State.NeedsPermission(true), UpdateInstaller.state.value)
            val asked = a.notice("update-asked") // 설치를 허용해야 업데이트할 수 있어요
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            launched.pause().resume()
            assertTrue(play(10_000) { ShadowSystemSession.committed != null })
            assertEquals(State.Installing, UpdateInstaller.state.value)
            val installing = a.notice("update-installing") // 설치하는 중
            assertEquals(5, setOf(idle, cut, allow, asked, installing).size)
            assertTrue(ReleaseApk.finishInstall(app, PackageInstaller.STATUS_SUCCESS))
            assertTrue(play(5_000) { UpdateInstaller.state.value == State.Idle })
            a.colours("update-done") // 눌러서 업데이트하기 again: the installed build is still 550
        } finally { feed.stop() }
    }

    @Test fun settingsShowsTheInstallIdAndSavesTheBetaName() {
        Host.connect(peer)
        val a = launch()
        a.tap(378, 32) // 설정: 설치 아이디 at the bottom of the page
        a.colours("settings-id")
        Screen.drag(a, 205f, 800f, -600f)
        a.tap(205, 823) // 베타 참가자 이름
        a.tap(205, 472) // the name field
        Screen.type(a, " 민수  베타 ")
        a.tap(311, 544) // 저장
        assertEquals("민수 베타", loadBetaName(app))
        a.colours("settings-beta")
    }
}
