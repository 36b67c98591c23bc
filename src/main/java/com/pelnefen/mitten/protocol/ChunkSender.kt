/*
 * Streams a byte range of a file as chunk frames, filling one reused buffer from the channel and
 * writing each chunk through Frames.write with FileChunk.encode.
 */
package com.pelnefen.mitten.protocol

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

// 파일 채널을 청크 프레임으로 나눠 OutputStream 에 보낸다.
object ChunkSender {

    // [offset, size) 를 262144 바이트 청크 단위로 보낸다. 청크를 보낼 때마다 보낸 끝 위치를 onSent 로 알린다.
    @Throws(FileTransferException::class, IOException::class)
    fun send(
        channel: FileChannel,
        size: Long,
        offset: Long,
        out: OutputStream,
        onSent: (Long) -> Unit = {},
    ) {
        var pos = offset
        val buf = ByteArray(262144)
        while (pos < size) {
            // The last chunk is shorter: size 600000 from offset 0 gives 262144, 262144, then
            // 75712.
            val bytes = minOf(262144L, size - pos).toInt()
            val bb = ByteBuffer.wrap(buf, 0, bytes)
            while (bb.hasRemaining()) {
                // The positional read leaves the channel position unchanged, and the loop repeats
                // until short reads fill the chunk.
                val read = channel.read(bb, bb.position() + pos)
                if (read < 0) throw FileTransferException("gone", "파일이 짧아짐")
            }
            Frames.write(out, 2, FileChunk.encode(pos, buf, bytes))
            pos += bytes
            onSent(pos)
        }
    }
}
