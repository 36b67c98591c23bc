package com.pelnefen.mitten.update

import android.app.Application
import android.content.pm.PackageInstaller
import android.os.Looper
import com.pelnefen.mitten.MainActivity
import com.pelnefen.mitten.stats.UsageStats
import com.pelnefen.mitten.stats.loadBetaName
import com.pelnefen.mitten.update.UpdateInstaller.State
import java.io.File
import java.nio.file.Files
import mitten.host.Host
import mitten.host.feed.Feed
import mitten.host.feed.ReleaseApk
import mitten.host.feed.ShadowIncremental
import mitten.host.feed.ShadowMappedApk
import mitten.host.feed.ShadowRealSigningInfo
import mitten.host.feed.ShadowSystemSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update jobs against the feed stand-in: check, beta name, download and install. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMappedApk::class, ShadowIncremental::class, ShadowRealSigningInfo::class, ShadowSystemSession::class])
class UpdateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val dir: File = Files.createTempDirectory("mitten-feed").toFile()
    private var feed: Feed? = null

    @Before fun up() = Host.setUp(app)
    @After fun down() { feed?.stop(); Host.tearDown() }

    private fun serve(apk: File = File(dir, "Mitten-551.apk").apply { writeBytes(ByteArray(1000)) }) =
        Feed("0.4.6", 551, apk).start().also { feed = it }

    /** Runs the main looper until [done] holds (the app's work runs on its own threads meanwhile). */
    private fun until(done: () -> Boolean): Boolean = Host.pump(20_000, done)

    @Test fun checkIsDailyForcedByANewerMacAndFallsBack() {
        val feed = serve()
        val r = UpdateCheck.refresh(app)!!
        assertEquals("0.4.6" to 551, r.version to r.build)
        assertEquals("i=${UsageStats.installId(app)}&p=android&v=0.4.5&b=550&os=35&pr=0", feed.log.single().query)
        // Not due again the same day: the cached release answers.
        assertEquals(r, UpdateCheck.refresh(app))
        assertEquals(1, feed.log.size)
        // A Mac with a newer app forces a check; with the site down the direct URL (no query) answers,
        // and a release that needs a newer Android is not offered.
        feed.down += Feed.SITE
        feed.minSdk = 36
        UpdateCheck.macVersionSeen("0.5.0")
        assertNull(UpdateCheck.refresh(app))
        assertEquals(listOf("${Feed.SITE} 503 true", "${Feed.DIRECT} 200 false"),
            feed.log.drop(1).map { "${it.host} ${it.status} ${it.query != null}" })
    }

    @Test fun betaNameIsCleanedSavedAndSentWithTheNextCheck() {
        val feed = serve()
        UsageStats.setBetaName(app, "  민수\t베타 ")
        assertEquals("민수 베타", loadBetaName(app))
        // Pairing forces a check in the background; the stats ping stays off (no STATS_URL).
        UsageStats.onPaired(app)
        assertTrue(until { feed.log.size == 1 })
        assertTrue(feed.log[0].query!!.endsWith("&pr=0&n=%EB%AF%BC%EC%88%98+%EB%B2%A0%ED%83%80"))
        assertTrue(app.getSharedPreferences("stats", 0).all.isEmpty())
        // An empty name clears it.
        UsageStats.setBetaName(app, "")
        assertEquals("", loadBetaName(app))
        assertTrue(until { UpdateCheck.nudge.value > 0 })
        UsageStats.onPaired(app)
        assertTrue(until { feed.log.size == 2 })
        assertTrue(feed.log[1].query!!.endsWith("&pr=0"))
    }

    @Test fun installResumesACutDownloadVerifiesAndCommits() {
        ReleaseApk.install(app)
        val feed = serve(ReleaseApk.build(dir, "0.4.6", 551))
        val release = UpdateCheck.refresh(app)!!
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        feed.cutAfter = 100_000
        UpdateInstaller.start(screen.get(), release)
        assertTrue(until { UpdateInstaller.state.value == State.Failed("받다가 끊겼어요. 다시 누르면 이어서 받아요.") })
        // Pressed again: the rest comes by Range, the APK checks out, and installing needs the permission.
        UpdateInstaller.start(screen.get(), release)
        assertTrue(until { UpdateInstaller.state.value == State.NeedsPermission(false) })
        assertEquals(listOf(null to 200, "bytes=100000-" to 206), feed.log.drop(1).map { it.range to it.status })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        screen.pause().resume()
        // The system answers the committed session; InstallReceiver hands the result on.
        assertTrue(until { ReleaseApk.finishInstall(app, PackageInstaller.STATUS_SUCCESS) })
        assertTrue(until { UpdateInstaller.state.value == State.Idle })
        assertEquals(551, app.getSharedPreferences("update", 0).getInt("installingBuild", 0))
    }

    @Test fun wrongHashFailsWithItsReason() {
        serve().sha256 = "00".repeat(32)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        UpdateInstaller.start(screen.get(), UpdateCheck.refresh(app)!!)
        assertTrue(until { UpdateInstaller.state.value == State.Failed("받은 파일이 올바르지 않아요. 다시 눌러 새로 받아 주세요.") })
    }
}
