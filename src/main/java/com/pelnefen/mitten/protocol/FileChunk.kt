/*
 * Builds and reads binary chunk frames: encode writes an 8-byte big-endian offset followed by the
 * data, and offset reads that header back.
 */
package com.pelnefen.mitten.protocol

import java.nio.ByteBuffer

/**
 * 파일 전송 청크 코덱.
 *
 * 청크 1건 = 한 바이너리 프레임:
 * ```
 * | offset (u64 big-endian, 8 bytes) | data (가변) |
 * ```
 * `offset` 은 이 청크 `data` 의 시작 바이트 위치.
 */
object FileChunk {
    /** [offset]을 선두에 두고 [data] 앞 [length]바이트를 이어 붙인 프레임을 만든다. */
    fun encode(offset: Long, data: ByteArray, length: Int = data.size): ByteArray {
        // length must not exceed data.size, or copyInto throws.
        val out = ByteArray(8 + length)
        ByteBuffer.wrap(out).putLong(offset)
        data.copyInto(out, 8, 0, length)
        return out
    }

    /** 프레임 [payload] 에서 청크의 [offset] 을 읽는다. 8바이트 미만이면 [FrameException]. */
    fun offset(payload: ByteArray): Long {
        if (payload.size < 8) {
            throw FrameException("chunk", "청크가 8바이트보다 짧음")
        }
        // ByteBuffer defaults to big-endian, matching encode; data bytes after the header are
        // ignored here.
        return ByteBuffer.wrap(payload, 0, 8).getLong()
    }
}
