/*
 * Reads and writes the length-prefixed frames that carry every message on a socket. A header is
 * one kind byte and a 4-byte big-endian payload length, followed by the payload. Kind 1 carries a
 * control envelope and kind 2 a file chunk. Each write flushes, because callers write through
 * buffered streams and then wait for the reply.
 */
package com.pelnefen.mitten.protocol

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/** 프레임 하나: 종류와 본문. */
class Frame(val kind: Int, val payload: ByteArray)

/**
 * 프레임 코덱.
 *
 * ```
 * | kind (u8) | length (u32 big-endian) | payload (length 바이트) |
 * ```
 */
object Frames {
    /** 본문 상한. 청크는 262,152 바이트, 제어 메시지는 1MB 안팎까지 간다. */
    const val MAX_PAYLOAD = 8 * 1024 * 1024

    private const val HEADER = 5

    /** 프레임 하나를 쓰고 바로 flush 한다. */
    fun write(out: OutputStream, kind: Int, payload: ByteArray) {
        val header = ByteBuffer.allocate(HEADER).put(kind.toByte()).putInt(payload.size).array()
        out.write(header)
        out.write(payload)
        out.flush()
    }

    /**
     * 프레임 하나를 읽는다. 첫 바이트 전에 스트림이 끝나면 `null`, 프레임 중간에 끊기거나
     * 길이가 음수이거나 [MAX_PAYLOAD]를 넘으면 [FrameException].
     */
    fun read(input: InputStream): Frame? {
        val first = input.read()
        if (first < 0) return null
        val rest = readFully(input, HEADER - 1)
        val length = ByteBuffer.wrap(rest).getInt()
        // The length is signed: a set top bit reads as negative and is a broken header, not a
        // huge frame.
        if (length < 0) throw FrameException("header", "프레임 길이가 음수: $length")
        if (length > MAX_PAYLOAD) throw FrameException("size", "프레임이 너무 큼: $length")
        return Frame(first, readFully(input, length))
    }

    private fun readFully(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var got = 0
        while (got < n) {
            val r = input.read(buf, got, n - got)
            if (r < 0) throw FrameException("cut", "프레임이 중간에 끊김: $got/$n")
            got += r
        }
        return buf
    }
}
