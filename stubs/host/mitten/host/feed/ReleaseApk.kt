/*
 * Stands in for the release build the update feed serves: the app's manifest and res/ packaged by
 * Debian's aapt at the release's version and build, signed by Debian's apksigner (APK Signature
 * Scheme v2/v3) with release.p12, the stand-in's release key. install gives the installed app that
 * same signer, as a phone that got the app from a release has. finishInstall plays the system's
 * package installer ending a committed session: its status receiver gets the extras the platform
 * sends (Robolectric's shadow sends it none).
 */
package mitten.host.feed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import org.robolectric.Shadows.shadowOf

object ReleaseApk {
    private const val KEYSTORE = "stubs/host/mitten/host/feed/release.p12"
    private const val PASS = "mitten-release"
    private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

    fun build(dir: File, version: String, build: Int): File {
        val raw = File(dir, "unsigned-$build.apk")
        val apk = File(dir, "Mitten-$build.apk")
        run("aapt", "package", "-f", "--replace-version", "--version-code", "$build", "--version-name", version,
            "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", FRAMEWORK, "-F", raw.path)
        run("apksigner", "sign", "--v4-signing-enabled", "false", "--ks", KEYSTORE, "--ks-pass", "pass:$PASS",
            "--out", apk.path, raw.path)
        return apk
    }

    /** The installed app, signed with the release key. */
    fun install(context: Context) {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(KEYSTORE).use { load(it, PASS.toCharArray()) } }
        val cert = Signature(ks.getCertificate("release").encoded)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo(3, listOf(cert), null, null)
    }

    /** Answers the last committed session with [status]; false while none is committed. */
    fun finishInstall(context: Context, status: Int): Boolean {
        val (id, receiver) = ShadowSystemSession.committed ?: return false
        ShadowSystemSession.committed = null
        receiver.sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, context.packageName),
            null, null)
        return true
    }

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd[0]} failed: $out" }
    }
}
