/*
 * Tests the framed wire format: Control exchanging envelopes over a loopback socket, the
 * FrameException codes for damaged streams, and resumable file chunks sent by ChunkSender and
 * written by ChunkWriter. Control traffic uses kind 1 frames and chunks use kind 2. A Control
 * connection refuses kind 2, while chunk frames are read with Frames.read and handed to
 * ChunkWriter.
 */
package com.pelnefen.mitten.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FramesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Reads one frame and returns the FrameException it must throw; a read that succeeds fails the
     * test.
     */
    private fun frameError(bytes: ByteArray): FrameException = try {
        Frames.read(ByteArrayInputStream(bytes))
        throw AssertionError("no FrameException")
    } catch (e: FrameException) { e }

    @Test fun controlCarriesEnvelopesBothWaysAndEndsWithNull() {
        // Port 0 lets the system pick a free port; the backlog of 1 holds the single phone
        // connection until accept.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val phone = Control(Socket(server.inetAddress, server.localPort))
            val mac = Control(server.accept())
            val sent = phone.send("file.offer", FileOffer.serializer(),
                FileOffer("t1", "사진.jpg", 3, "image/jpeg", "ab".repeat(32)))
            val got = mac.receive()!!
            assertEquals(sent.id, got.id)
            assertEquals("사진.jpg", got.body(FileOffer.serializer()).name)
            // Passing re ties the reply to the offer's id, which the phone checks below.
            mac.send("file.reject", FileReject.serializer(), FileReject("t1", FileCode.NO_SPACE), re = got.id)
            val reply = phone.receive()!!
            assertEquals(sent.id, reply.re)
            assertEquals(FileCode.NO_SPACE, reply.body(FileReject.serializer()).code)
            // A chunk frame on the control connection is refused rather than parsed.
            Frames.write(mac.socket.getOutputStream(), 2, FileChunk.encode(0, ByteArray(4)))
            // The code "kind" marks a frame of the wrong kind for this connection.
            try { phone.receive(); fail() } catch (e: FrameException) { assertEquals("kind", e.code) }
            mac.close()
            // Once the other side closes, receive returns null instead of throwing.
            assertNull(phone.receive())
            phone.close()
        }
    }

    @Test fun brokenStreamsThrowFrameException() {
        val out = ByteArrayOutputStream()
        Frames.write(out, 1, ByteArray(10) { it.toByte() })
        val whole = out.toByteArray()
        // The header is 5 bytes, a kind byte and a 4-byte length, so the whole frame is 15 bytes;
        // losing the last byte or stopping inside the header both read as "cut".
        assertEquals("cut", frameError(whole.copyOf(whole.size - 1)).code)
        assertEquals("cut", frameError(whole.copyOf(3)).code)
        // A length with the top bit set is negative as an Int and fails as "header".
        assertEquals("header", frameError(byteArrayOf(1, 0x80.toByte(), 0, 0, 0)).code)
        val over = ByteBuffer.allocate(5).put(1).putInt(Frames.MAX_PAYLOAD + 1).array()
        assertEquals("size", frameError(over).code)
        // A cut frame reads as a broken connection.
        assertTrue(frameError(whole.copyOf(2)) is IOException)
        // An empty stream is a clean end and yields null, unlike a cut frame.
        assertNull(Frames.read(ByteArrayInputStream(ByteArray(0))))
    }

    @Test fun chunksResumeAtOffsetAndVerify() {
        // The destination already holds the first 100,000 bytes, so sending starts there and
        // 500,000 remain; with payloads of at most 262,152 bytes the test expects two frames.
        val data = Random(7).nextBytes(600_000)
        val src = tmp.newFile().apply { writeBytes(data) }
        val sha = src.inputStream().use { FileHash.sha256(it) }
        val dst = tmp.newFile().apply { writeBytes(data.copyOf(100_000)) }
        val wire = ByteArrayOutputStream()
        RandomAccessFile(src, "r").channel.use { ChunkSender.send(it, data.size.toLong(), 100_000, wire) }
        val input = ByteArrayInputStream(wire.toByteArray())
        RandomAccessFile(dst, "rw").channel.use { ch ->
            val w = ChunkWriter(ch, data.size.toLong(), 100_000)
            var frames = 0
            while (true) {
                val f = Frames.read(input) ?: break
                assertEquals(2, f.kind)
                assertTrue(f.payload.size <= 262_152)
                w.write(f.payload)
                frames++
            }
            assertEquals(2, frames)
            assertTrue(w.complete)
            // verify checks the written file against the source hash computed above.
            assertTrue(w.verify(sha))
        }
        assertArrayEquals(data, dst.readBytes())
    }

    @Test fun chunkOutOfOrderIsATransferFailureNotAnIoError() {
        val f = File(tmp.root, "part")
        RandomAccessFile(f, "rw").channel.use { ch ->
            val w = ChunkWriter(ch, 10, 0)
            // The writer expects offset 0, so a chunk at 4 fails as WRITE_FAILED; that is not an
            // IOException, so it is not taken for a dropped connection.
            val e = try { w.write(FileChunk.encode(4, ByteArray(3))); null } catch (e: Exception) { e }
            assertTrue(e is FileTransferException)
            assertFalse(e is IOException)
            assertEquals(FileCode.WRITE_FAILED, (e as FileTransferException).code)
            // Eleven bytes at offset 0 would run past the declared size of 10.
            try { w.write(FileChunk.encode(0, ByteArray(11))); fail() } catch (e: FileTransferException) {
                assertEquals(FileCode.WRITE_FAILED, e.code)
            }
            // Five raw bytes are not an encoded chunk and fail as a malformed frame with code
            // "chunk".
            try { w.write(ByteArray(5)); fail() } catch (e: FrameException) { assertEquals("chunk", e.code) }
        }
    }
}
