/*
 * Stands in for the device pieces under the platform's APK reader that a JVM lacks, so that
 * PackageManager.getPackageArchiveInfo reads and verifies a release APK as a phone does: the
 * signature verifier's memory-mapped file source (android.util.apk.MemoryMappedFileDataSource,
 * which wraps a mapping in libcore's DirectByteBuffer) reads its region with a plain file channel;
 * no file is on incremental storage; and SigningInfo answers from the signing details the parser
 * found (Robolectric's own SigningInfo shadow answers only what a test set). And a committed
 * install session waits for the system's answer (ReleaseApk.finishInstall) instead of Robolectric's
 * at once and without extras. Tests list them in @Config(shadows = ...).
 */
package mitten.host.feed

import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApk {
    @RealObject private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        fun field(n: String) = real.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(real)
        val start = field("mFilePosition") as Long + offset
        val buf = ByteBuffer.allocate(size)
        // The channel is not closed: closing it would close the caller's descriptor.
        val ch = FileInputStream(field("mFd") as FileDescriptor).channel
        while (buf.hasRemaining()) if (ch.read(buf, start + buf.position()) < 0) break
        buf.flip()
        md.javaClass.interfaces.first { it.name == "android.util.apk.DataDigester" }
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buf)
    }
}

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncremental {
    companion object {
        @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor?): Boolean = false
    }
}

@Implements(android.content.pm.SigningInfo::class)
class ShadowRealSigningInfo

@Implements(PackageInstaller.Session::class)
class ShadowSystemSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
            .apply { isAccessible = true }.getInt(this)
        committed = id to statusReceiver
    }

    companion object {
        /** The last committed session and its status receiver, until the system answers it. */
        @Volatile var committed: Pair<Int, IntentSender>? = null
    }
}
