/*
 * Wraps one socket as a channel for control messages. Outgoing envelopes become bytes and are
 * written as kind-1 frames, and incoming frames are checked for kind 1 before being parsed back
 * into envelopes. Every send takes the same lock on the output stream, so concurrent senders never
 * interleave frames, while receive takes no lock. Closing the socket ends both streams.
 */
package com.pelnefen.mitten.protocol

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.Socket
import kotlinx.serialization.KSerializer

/**
 * 控制连接 —— 在一条 socket 上收发控制帧(kind=1)里的信封。
 * 混入别的帧种类时显式报错。
 */
class Control(val socket: Socket) : AutoCloseable {
    private val input = BufferedInputStream(socket.inputStream)
    private val output = BufferedOutputStream(socket.outputStream)

    /** 发一条控制消息;靠锁保证帧不交织。 */
    fun send(envelope: Envelope) {
        synchronized(output) { Frames.write(output, 1, envelope.toBytes()) }
    }

    /**
     * 组装并发送一条消息 —— id 和时间戳由 [Envelope.of] 生成。返回组装好的信封,
     * 调用方可靠它的 `id` 对上回复。
     */
    fun <T> send(
        type: String,
        serializer: KSerializer<T>,
        body: T,
        re: String? = null,
    ): Envelope {
        val env = Envelope.of(type, serializer, body, re)
        send(env)
        return env
    }

    /**
     * 读下一条控制消息;流结束时返回 `null`。收到非控制帧抛 `FrameException`。
     */
    fun receive(): Envelope? {
        val frame = Frames.read(input) ?: return null
        if (frame.kind != 1) {
            // Any other frame kind is treated as a protocol error rather than skipped, so a
            // misrouted frame surfaces at once.
            throw FrameException("kind", "제어 연결에 kind=${frame.kind}")
        }
        return Envelope.parse(frame.payload)
    }

    override fun close() {
        socket.close()
    }
}
