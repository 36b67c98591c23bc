/*
 * Writes one file's chunks in order to a FileChannel, starting at a resume position. It then
 * forces the data to disk and compares a SHA-256 digest. The constructor sets the channel's length
 * and position first. Each write must carry the offset equal to `received`. `verify` is meaningful
 * once `complete` is true.
 */
package com.pelnefen.mitten.protocol

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** 한 파일의 청크를 디스크에 순서대로 쓰고 해시를 대조한다. */
class ChunkWriter(private val channel: FileChannel, val size: Long, start: Long) {
    var received: Long = start
        private set

    init {
        // The range is inclusive, so `start == size` is accepted and resumes an already finished
        // file with nothing left to write.
        require(start in 0..size) { "시작 위치가 크기 밖: $start/$size" }
        // 이어받기: 시작 위치 뒤를 잘라 내고 그 자리부터 쓴다.
        channel.truncate(start)
        channel.position(start)
    }

    val complete: Boolean get() = received == size

    /** 청크 한 조각을 쓴다. offset 헤더가 현재 위치와 다르거나 크기를 넘으면 write_failed로 실패한다. */
    fun write(payload: ByteArray) {
        val offset = FileChunk.offset(payload)
        // 앞 8바이트는 offset 헤더다.
        val data = payload.size - 8
        if (offset != received) {
            throw FileTransferException("write_failed", "청크 순서 틀림: $offset ≠ $received")
        }
        if (received + data > size) {
            throw FileTransferException("write_failed", "크기를 넘음: ${received + data}/$size")
        }
        val buffer = ByteBuffer.wrap(payload, 8, data)
        // `FileChannel.write` may write fewer bytes than remain, so it repeats until the buffer is
        // drained.
        while (buffer.hasRemaining()) channel.write(buffer)
        received += data
    }

    /** 쓴 내용을 디스크에 내린 뒤 [reader]로 읽은 SHA-256을 [sha256]과 대조한다. */
    fun verify(sha256: String, reader: FileChannel = channel): Boolean {
        channel.force(false)
        return FileHash.sha256(reader, size) == sha256
    }
}
