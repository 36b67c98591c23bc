/*
 * Tests the app update rules. AppUpdateRules parses the release feed, compares builds and
 * versions, and times checks; ResumeRules decides how a ranged download continues; ApkCheck
 * verifies a downloaded APK and reports a single Problem.
 */
package com.pelnefen.mitten.update

import com.pelnefen.mitten.protocol.AndroidRelease
import com.pelnefen.mitten.protocol.ApkCheck
import com.pelnefen.mitten.protocol.ApkCheck.Problem
import com.pelnefen.mitten.protocol.AppUpdateRules
import com.pelnefen.mitten.protocol.ResumeRules
import com.pelnefen.mitten.protocol.ResumeRules.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the feed check, the download and the APK check rest on. */
class UpdateRulesTest {
    /**
     * 64 hex characters, a well-formed SHA-256.
     */
    private val sha = "ab".repeat(32)

    @Test fun parseKeepsHttpsReleasesAndDropsBadHashes() {
        // Unknown fields such as extra are ignored.
        val ok = AppUpdateRules.parse("""{"version":"0.5","build":600,"url":"https://x/a.apk","sha256":"$sha","extra":1}""")!!
        assertEquals(sha, ok.sha256)
        assertTrue(UpdateInstaller.supports(ok))
        // A plain http URL, a missing build or a body that is not JSON gives null.
        assertNull(AppUpdateRules.parse("""{"version":"0.5","build":600,"url":"http://x/a.apk","sha256":"$sha"}"""))
        assertNull(AppUpdateRules.parse("""{"version":"0.5","url":"https://x/a.apk"}"""))
        assertNull(AppUpdateRules.parse("<html>"))
        // A malformed hash keeps the release but cannot be installed in-app.
        val noHash = AppUpdateRules.parse("""{"version":"0.5","build":600,"url":"https://x/a.apk","sha256":"xyz"}""")!!
        assertNull(noHash.sha256)
        assertFalse(UpdateInstaller.supports(noHash))
    }

    @Test fun newerMeansHigherBuildWithinMinSdk() {
        val r = AndroidRelease("0.4.6", 551, "https://x", minSdk = 35)
        // Newer means a higher build whose minSdk the device meets; an equal build, or SDK 34
        // against minSdk 35, is not newer.
        assertTrue(AppUpdateRules.isNewer(r, 550, 35))
        assertFalse(AppUpdateRules.isNewer(r, 551, 35))
        assertFalse(AppUpdateRules.isNewer(r, 550, 34))
        // Versions compare numerically part by part, a missing part counts as zero, and a
        // non-numeric part gives null.
        assertEquals(1, AppUpdateRules.compareVersions("0.4.10", "0.4.9"))
        assertEquals(0, AppUpdateRules.compareVersions("1.2", "1.2.0"))
        assertNull(AppUpdateRules.compareVersions("v1", "1"))
    }

    @Test fun checksRunDailyRetryHourlyAndFallBackOnAnyFailure() {
        val day = AppUpdateRules.CHECK_INTERVAL_MS
        // due holds once a full CHECK_INTERVAL_MS has passed since the last check.
        assertFalse(AppUpdateRules.due(1_000, 1_000 + day - 1))
        assertTrue(AppUpdateRules.due(1_000, 1_000 + day))
        // A recent failure holds the check back: 10 ms after lastFailMs is too soon even though a
        // day has passed since the last check.
        assertFalse(AppUpdateRules.due(0, day + 10, lastFailMs = day))
        // A last check time later than now counts as due.
        assertTrue(AppUpdateRules.due(5_000, 1_000)) // clock moved back
        // retryDirect falls back to the direct URL on an error status or no response, but not on
        // 200.
        assertFalse(AppUpdateRules.retryDirect(200))
        assertTrue(AppUpdateRules.retryDirect(503))
        assertTrue(AppUpdateRules.retryDirect(null))
    }

    @Test fun resumeAppendsOnlyAtTheRightOffset() {
        assertNull(ResumeRules.rangeHeader(0))
        assertEquals("bytes=500-", ResumeRules.rangeHeader(500))
        // A 200 answer to a ranged request ignores the range, so writing starts from 0 with the
        // 900-byte total.
        assertEquals(Decision.Write(0, 900), ResumeRules.decide(500, 200, null, 900))
        // A 206 whose Content-Range starts at the requested 500 appends there; the total of 900
        // comes from the header, not from the 400 content length.
        assertEquals(Decision.Write(500, 900), ResumeRules.decide(500, 206, "bytes 500-899/900", 400))
        // A 206 starting anywhere else restarts the download.
        assertEquals(Decision.Restart, ResumeRules.decide(500, 206, "bytes 0-899/900", 900))
        // A 416 whose total equals the bytes already held restarts; a 416 with nothing held, or
        // any other error status, fails with that status.
        assertEquals(Decision.Restart, ResumeRules.decide(900, 416, "bytes */900", null))
        assertEquals(Decision.Fail(416), ResumeRules.decide(0, 416, null, null))
        assertEquals(Decision.Fail(503), ResumeRules.decide(500, 503, null, null))
    }

    @Test fun apkCheckReportsTheFirstProblemInOrder() {
        val r = AndroidRelease("0.4.6", 551, "https://x", sha256 = sha)
        fun v(file: String = sha.uppercase(), pkg: String? = "p", code: Long? = 551, signers: List<String>? = listOf("AA"),
              own: List<String> = listOf("aa")) = ApkCheck.verify(r, file, pkg, code, signers, "p", own)
        // Every check passes here, since file hashes and signers compare case-insensitively.
        assertNull(v())
        assertEquals(Problem.HASH, v(file = "cd".repeat(32)))
        // A release without a hash fails as HASH even when the file hash matches.
        assertEquals(Problem.HASH, ApkCheck.verify(r.copy(sha256 = null), sha, "p", 551, listOf("aa"), "p", listOf("aa")))
        // Null signers means the APK could not be read.
        assertEquals(Problem.UNREADABLE, v(signers = null))
        assertEquals(Problem.PACKAGE, v(pkg = "q"))
        // A version code below the release build fails as VERSION.
        assertEquals(Problem.VERSION, v(code = 550))
        assertEquals(Problem.SIGNER, v(own = listOf("bb")))
        // Empty signer lists never match, not even each other.
        assertEquals(Problem.SIGNER, v(signers = emptyList(), own = emptyList()))
        // sha256Hex gives lowercase hex; this is the digest of empty input.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", ApkCheck.sha256Hex(ByteArray(0)))
    }
}
