/*
 * Checks a downloaded APK against its release record and the installed app, and hashes bytes or
 * streams to lowercase SHA-256 hex. verify runs its checks in a fixed order and returns the first
 * Problem found, or null if every check passes.
 */
package com.pelnefen.mitten.protocol

import java.io.InputStream
import java.security.MessageDigest

object ApkCheck {
    enum class Problem { HASH, UNREADABLE, PACKAGE, VERSION, SIGNER }

    fun verify(
        release: AndroidRelease,
        fileSha256: String,
        apkPackage: String?,
        apkVersionCode: Long?,
        apkSigners: List<String>?,
        ownPackage: String,
        ownSigners: List<String>,
    ): Problem? {
        // A release without sha256 always fails as HASH, and the hex comparison ignores case.
        if (release.sha256 == null || !release.sha256.equals(fileSha256, ignoreCase = true)) return Problem.HASH
        if (apkPackage == null || apkVersionCode == null || apkSigners == null) return Problem.UNREADABLE
        if (apkPackage != ownPackage) return Problem.PACKAGE
        if (apkVersionCode != release.build.toLong()) return Problem.VERSION
        if (!sameSigners(apkSigners, ownSigners)) return Problem.SIGNER
        return null
    }

    /**
     * Signers are compared as case-insensitive sets, so order and duplicates are ignored, and an
     * empty a never matches.
     */
    fun sameSigners(a: List<String>, b: List<String>): Boolean =
        a.isNotEmpty() && a.map { it.lowercase() }.toSet() == b.map { it.lowercase() }.toSet()

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    fun sha256Hex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Reading in 64 KiB chunks keeps memory use flat; the stream is read to its end but not
        // closed here.
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return md.digest().hex()
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
