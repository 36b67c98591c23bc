/*
 * Computes SHA-256 as a lowercase hex string by reading 256 KiB chunks, either from a stream until
 * it ends or from the first size bytes of a file channel.
 */
package com.pelnefen.mitten.protocol

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Streaming SHA-256. Never buffers the whole file. */
object FileHash {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(256 * 1024)
        while (true) {
            val n = input.read(buf); if (n < 0) break
            md.update(buf, 0, n)
        }
        // Each byte formats as two zero-padded hex digits, so the 32 digest bytes give 64
        // characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Hash [size] bytes of [channel] via positioned reads, using its own buffer.
     *  Leaves the channel position untouched. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(channel: FileChannel, size: Long): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteBuffer.allocate(256 * 1024)
        var pos = 0L
        while (pos < size) {
            buf.clear()
            val cap = size - pos
            // Shrinks the last read so nothing past size is hashed; size 300 KiB reads 256 KiB,
            // then 44 KiB.
            if (cap < buf.capacity()) buf.limit(cap.toInt())
            val n = channel.read(buf, pos)
            if (n < 0) break
            buf.flip()
            md.update(buf)
            pos += n
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
