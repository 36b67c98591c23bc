/*
 * Moves files in both directions between this device and the Mac over a control session, with a
 * separate data socket for each transfer. Outgoing items wait in a queue guarded by `lock`. A
 * single daemon sender thread takes them one at a time: it offers the item, waits on `replies` for
 * accept, reject, done or cancel, then streams chunks from the accepted offset and retries when
 * the data connection breaks. Incoming offers reach `handle` and run on one of two single-thread
 * executors. Each one writes into a pending Downloads entry or a cache file, and a
 * SharedPreferences record lets a later re-offer resume. `attach` supplies the session that
 * sending waits for; `detach` wakes waiters with a sentinel and closes data sockets but keeps the
 * queue of regular files and their partial data.
 */
package com.pelnefen.mitten.files

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.os.SystemClock
import android.provider.MediaStore
import com.pelnefen.mitten.clip.ClipLink
import com.pelnefen.mitten.link.Link
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.protocol.ChunkSender
import com.pelnefen.mitten.protocol.ChunkWriter
import com.pelnefen.mitten.protocol.ClipImageRules
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.FileAccept
import com.pelnefen.mitten.protocol.FileCancel
import com.pelnefen.mitten.protocol.FileData
import com.pelnefen.mitten.protocol.FileDone
import com.pelnefen.mitten.protocol.FileHash
import com.pelnefen.mitten.protocol.FileOffer
import com.pelnefen.mitten.protocol.FileProgress
import com.pelnefen.mitten.protocol.FileReject
import com.pelnefen.mitten.protocol.FileRules
import com.pelnefen.mitten.protocol.FileTransferException
import com.pelnefen.mitten.protocol.Frames
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonPrimitive

/** 파일 전송 브릿지다. 보내기는 한 번에 하나씩 순서대로,
 * 받기는 file.offer 마다 데이터 연결을 따로 열어 처리한다.
 * 제어 세션이 끊겨도 큐와 부분 파일은 유지되고, 재연결 후 file.offer 재개로 이어진다. */
object FileBridge {
    /** 그림이 줄에서 기다릴 수 있는 최대 시간 */
    private const val CLIP_MAX_WAIT_MS = 60_000L
    /** 제어 세션이 끊겼음을 송신 스레드에 알리는 sentinel 타입 */
    private const val DISCONNECTED = "_disconnected"
    /** 데이터 연결이 끊겼을 때 다시 해 볼 횟수 */
    private const val RETRIES = 5
    /** 맥 앱이 파일 전송을 모를 때의 실패 코드 */
    const val MAC_OLD = "mac_old"
    /**
     * Failure code for clip items when no control session exists, used both by sendOne and by
     * detach when it clears queued clips.
     */
    const val NOT_CONNECTED = "not_connected"

    /**
     * Null means disconnected. Several threads read it without the lock; waiters re-check it under
     * `lock` after attach notifies.
     */
    @Volatile private var control: Control? = null
    /**
     * Capabilities from the latest attach; the "file" entry gates every send and the recording
     * watch.
     */
    @Volatile private var macCaps: Set<String> = emptySet()
    /**
     * Guards `queue` and is the monitor that sendLoop, awaitControl and waitReconnect wait on;
     * attach and enqueue call notifyAll on it.
     */
    private val lock = Object()
    /**
     * The head is the item sendLoop is currently sending, and it stays at index 0 until finished.
     * That is why dropQueuedClips skips the first element and enqueueClip inserts at index 1.
     */
    private val queue = ArrayDeque<Outgoing>()
    private var sender: Thread? = null
    /** accept, reject, progress, done, cancel 응답은 송신 스레드가 소비한다. */
    private val replies = LinkedBlockingQueue<Envelope>()

    /** offer 받기는 오래 걸리므로 제어 세션 스레드 밖에서 돌린다. */
    private val receiver: ExecutorService = Executors.newSingleThreadExecutor {
        // The daemon flag means these threads do not keep the process alive.
        Thread(it, "file-in").apply { isDaemon = true }
    }
    /** 그림 받기 전용이다. 일반 파일 받기와 분리해 그림이 파일 받기 뒤에 갇히지 않게 한다. */
    private val clipReceiver: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "clip-in").apply { isDaemon = true }
    }
    /**
     * Transfer id to active receive. An entry exists while a receive is running or paused, so
     * idle, cancel, detach and a re-offer all look here.
     */
    private val incoming = ConcurrentHashMap<String, Incoming>()
    /**
     * Transfer id to completion time in milliseconds, used to answer a repeated offer with done.
     * Entries older than a day are pruned on every offer.
     */
    private val completedIn = ConcurrentHashMap<String, Long>()

    /**
     * Installs the new session and its capabilities before waking waiters, so a sender blocked in
     * awaitControl or waitReconnect sees the new control when it wakes.
     */
    fun attach(context: Context, control: Control, caps: List<String>) {
        macCaps = caps.toSet()
        this.control = control
        // 보낼 것도 받는 것도 없을 때만 진행 알림을 지운다.
        if (synchronized(lock) { queue.isEmpty() } && incoming.isEmpty()) {
            FileNotify.clearProgress(context)
        }
        // awaitControl and waitReconnect wait on this monitor for `control` to change, so this is
        // what lets a pending send continue.
        synchronized(lock) { lock.notifyAll() }
        // Starts a new sender thread only if none is alive; otherwise the existing loop keeps
        // going.
        ensureSender(context.applicationContext)
        // 맥이 파일 전송을 알 때만 녹음 감시를 켠다.
        if (macCaps.contains("file")) RecordingWatch.start(context)
    }

    fun detach() {
        RecordingWatch.stop()
        // `control` is cleared before the sentinel is posted, so the sender that wakes and loops
        // back in sendOne finds no session. A regular file then blocks in awaitControl, while a
        // clip fails with not_connected.
        control = null
        // 맥 응답을 기다리던 송신 스레드를 풀어준다
        replies.offer(Envelope(id = "", type = DISCONNECTED, ts = 0L))
        // 받기 전송의 데이터 연결도 닫는다
        incoming.values.forEach { runCatching { it.socket?.close() } }
        // 연결 없이 임시 파일만 쥐는 클립은 두지 않는다. not_connected 로 비우고 치운다
        dropQueuedClips(NOT_CONNECTED) { true }
    }

    /** 큐(맨 앞 보내는 중 제외)에서 그림 항목을 빼낸다. 해제와 만료가 같은 길을 쓴다. */
    private fun dropQueuedClips(code: String, which: (Outgoing) -> Boolean) {
        // The snapshot and the removal happen in one hold of the lock, so sendLoop cannot pick up
        // an item that is being dropped. Outgoing has no equals override, so removeAll matches by
        // identity.
        val dropped = synchronized(lock) {
            queue.drop(1).filter { it.clip && which(it) }.also { queue.removeAll(it) }
        }
        // Closing and callbacks run outside the lock; an exception from onDone is swallowed so the
        // remaining clips are still cleaned up.
        dropped.forEach {
            LinkLog.i("CLIP 기다리던 그림 버림 code=$code size=${it.size}")
            it.close()
            runCatching { it.onDone?.invoke(code) }
        }
    }

    /** 맥이 파일 전송을 아는지. 지금 연결돼 있으면 제어 세션에서 받은 값을
     * 믿고, 없으면 마지막으로 저장해 둔 값을 쓴다. null 이면 알 수 없다. */
    fun macSupports(context: Context): Boolean? =
        if (control != null) macCaps.contains("file")
        else PairingStore.macCaps(context)?.contains("file")

    /**
     * True while a control session is attached; no capability check.
     */
    fun connected() = control != null

    /** 제어 세션에서 온 file.* 메시지를 나눈다. offer 받기는 별도 스레드에서 돌린다. */
    fun handle(context: Context, m: Envelope) {
        // The offer handler runs later on an executor thread, so it is given the application
        // context rather than the caller's.
        val appCtx = context.applicationContext
        when (m.type) {
            "file.offer" -> {
                val offer = m.body(FileOffer.serializer())
                // 그림은 일반 파일 받기와 다른 스레드에서 받는다.
                (if (offer.isClip) clipReceiver else receiver).execute { receiveOffer(appCtx, m, offer) }
            }
            "file.cancel" -> {
                // Marking the receive cancelled and closing its socket makes the blocked read
                // fail; the receive loop then sees the flag and goes to cancelIncoming. The same
                // envelope also goes to `replies`, so a send with this id ends when awaitReply
                // returns it.
                val cancel = m.body(FileCancel.serializer())
                incoming[cancel.transferId]?.let {
                    it.cancelled = true
                    // 데이터 연결을 닫아 받기를 바로 멈춘다.
                    runCatching { it.socket?.close() }
                }
                // 보내는 중인 전송도 알 수 있게 응답 줄에 넣는다
                replies.offer(m)
            }
            "file.done", "file.progress", "file.accept", "file.reject" ->
                replies.offer(m)
        }
    }

    /** 보내기를 큐에 넣고 송신 스레드를 깨운다. 제어 세션이 없어도 쌓아 두고,
     * 연결이 닿으면 송신 스레드가 이어서 처리한다. 제어 세션이 없으면 대기 알림을 띄운다. */
    fun enqueue(context: Context, files: List<Outgoing>) {
        // An empty list returns before waking the sender or showing the waiting notice.
        if (files.isEmpty()) return
        synchronized(lock) {
            queue.addAll(files)
            lock.notifyAll()
        }
        files.forEach { LinkLog.i("FILE 보낼 것 n=${FileRules.logName(it.name)} size=${it.size} mime=${it.mime}") }
        // The waiting notice appears only when no session exists at the moment of enqueueing.
        if (control == null) FileNotify.waiting(context, files.size)
        ensureSender(context.applicationContext)
    }

    /** 그림을 보내기 줄에 넣는다. 큐가 비었으면 맨 앞에, 아니면 보내는 중인 항목 바로
     * 뒤에 끼워 넣어 다음 차례가 되게 한다. 줄에서 60초 안에 안 보내지면 버린다. */
    fun enqueueClip(context: Context, o: Outgoing) {
        // 최신 그림이 이긴다. 줄에서 기다리던 이전 그림은 지운다.
        dropQueuedClips("cancelled") { true }
        // This is what makes the clip the next item sent without interrupting the current one. For
        // example, a queue of [A sending, B, C] becomes [A, clip, B, C], and an empty queue
        // becomes [clip].
        synchronized(lock) {
            if (queue.isEmpty()) queue.addFirst(o) else queue.add(1, o)
            lock.notifyAll()
        }
        LinkLog.i("CLIP 그림 보낼 것 size=${o.size} mime=${o.mime} origin=${o.clipOrigin}")
        // 60초 동안 안 보내지면 "expired" 로 스스로 버린다.
        clipTimer.schedule({
            // Matching by identity drops only this clip. If it has already reached the head,
            // drop(1) skips it and sendOne's own expiry check ends it instead.
            dropQueuedClips("expired") { it === o }
        }, CLIP_MAX_WAIT_MS, TimeUnit.MILLISECONDS)
        ensureSender(context.applicationContext)
    }

    /** 그림 항목의 타이머 스레드다. 데몬이라 앱이 붙잡지 않는다. */
    private val clipTimer = Executors.newSingleThreadScheduledExecutor {
        // The daemon thread runs the 60-second expiry callbacks scheduled by enqueueClip.
        Thread(it, "clip-timer").apply { isDaemon = true }
    }

    /**
     * Synchronizing on the object keeps two concurrent callers from both starting a sender thread.
     */
    @Synchronized
    private fun ensureSender(app: Context) {
        val t = sender
        if (t != null && t.isAlive) return
        sender = thread(isDaemon = true, name = "file-out") { sendLoop(app) }
    }

    /**
     * Peeks at the head without removing it, so the item stays at index 0 while sendOne runs.
     * Every finished item is closed and then gets onDone(code), where code is null on success,
     * before it is removed. On interruption the loop returns and leaves the item in the queue,
     * where the next loop started by ensureSender finds it.
     */
    private fun sendLoop(app: Context) {
        while (true) {
            val item = synchronized(lock) {
                while (queue.isEmpty()) lock.wait()
                queue.first()
            }
            var code: String? = null
            try {
                // 그림은 60초가 지나면 보내지 않는다.
                if (item.clip && SystemClock.elapsedRealtime() - item.created > CLIP_MAX_WAIT_MS) {
                    throw FileTransferException("expired", "그림 클립이 너무 오래 기다림")
                }
                val startedAt = System.currentTimeMillis()
                sendOne(app, item)
                val ms = System.currentTimeMillis() - startedAt
                LinkLog.i("FILE 보냄 n=${FileRules.logName(item.name)} size=${item.size} ms=$ms ok")
                if (!item.clip) FileNotify.sent(app, item.id, item.name)
            } catch (_: InterruptedException) {
                return
            } catch (e: FileTransferException) {
                code = e.code
                LinkLog.i("FILE 못 보냄 n=${FileRules.logName(item.name)} size=${item.size} code=${e.code}")
                if (!item.clip) {
                    // A cancel only clears the progress notice; every other code shows a failure
                    // notice, and clips never show notices.
                    if (e.code == "cancelled") FileNotify.clearProgress(app)
                    else FileNotify.failed(app, item.id, item.name, true, e.code)
                }
            } catch (e: Exception) {
                // Any unexpected exception, such as a failed hash read, is reported to onDone as
                // "gone".
                code = "gone"
                LinkLog.i("FILE 못 보냄 n=${FileRules.logName(item.name)} ${e.javaClass.simpleName}: ${e.message}")
                if (!item.clip) FileNotify.failed(app, item.id, item.name, true, "gone")
            }
            item.close()
            runCatching { item.onDone?.invoke(code) }
            // Removal is by identity and comes last, so while the callbacks run the head is still
            // this item and enqueueClip inserts behind it.
            synchronized(lock) { queue.remove(item) }
        }
    }

    /** 제어 세션이 붙을 때까지 기다린다. 맥이 파일 전송을 모르면 mac_old 로 끝낸다. */
    private fun awaitControl(): Control {
        // Loops under `lock` and returns only when a session exists and its capabilities include
        // "file". A connected Mac without that capability fails at once with mac_old instead of
        // blocking, and otherwise the thread waits for attach's notifyAll.
        synchronized(lock) {
            while (true) {
                val c = control
                if (c != null) {
                    if (!macCaps.contains("file"))
                        throw FileTransferException(MAC_OLD, "맥 앱이 파일 전송을 모름")
                    return c
                }
                lock.wait()
            }
        }
    }

    /** 전송 중 제어 메시지를 기다린다. 세션이 끊기거나 시간이 다 되면 null 이다 */
    private fun awaitReply(app: Context, item: Outgoing, timeoutMs: Long): Envelope? {
        // Polls in slices of at most one second, so a cancelled flag set by cancel() from another
        // thread is noticed within about a second. Replies for other transfer ids are discarded
        // and progress messages only update the notice. It returns the first accept, reject, done
        // or cancel for this item, null on timeout or the disconnect sentinel, and throws
        // cancelled when the flag is set.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!item.cancelled) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val m = replies.poll(minOf(left, 1_000), TimeUnit.MILLISECONDS) ?: continue
            if (m.type == DISCONNECTED) return null
            // The id is read from the raw JSON so every reply type can be matched without decoding
            // its specific body.
            val id = (m.body["transferId"] as? JsonPrimitive)?.content
            if (id != item.id) continue   // 이전 전송의 잔여물
            // 받는 쪽의 기록 진행률이다.
            if (m.type == "file.progress") {
                if (!item.clip) FileNotify.progress(app, item.id, true, item.name,
                    m.body(FileProgress.serializer()).received, item.size)
                continue
            }
            return m
        }
        cancelled(item)
    }

    /**
     * Hashes once, then runs offer rounds until the item is cancelled. Each round checks clip
     * expiry, obtains a session, sends the offer and handles the answer: reject, cancel, or a
     * failed done throws; a successful done returns. An accept leads to streaming from the Mac's
     * offset and waiting for its final done. A missing reply or a missing final done restarts the
     * round, and broken data connections are retried up to RETRIES times in a row without
     * progress.
     */
    private fun sendOne(app: Context, item: Outgoing) {
        // sha 를 아직 모르면 먼저 구한다. 그림은 준비 알림을 띄우지 않는다.
        if (item.sha == null) {
            if (!item.clip) FileNotify.preparing(app, item.id, item.name)
            // Stored on the item, so later offer rounds and reconnects reuse the hash instead of
            // reading the file again.
            item.sha = FileHash.sha256(item.channel, item.size)
        }
        // Counts consecutive data-connection failures that made no progress past the accepted
        // offset.
        var offerFailures = 0
        while (!item.cancelled) {
            // Checked every round, because retries and reconnect waits can push a clip past its
            // limit after it has left the queue check in sendLoop.
            if (item.clip && SystemClock.elapsedRealtime() - item.created > CLIP_MAX_WAIT_MS) {
                // offer가 상대에 도달했을 수 있다 — 취소를 알려 정리한다
                if (item.offered) runCatching {
                    control?.send("file.cancel",
                        FileCancel.serializer(), FileCancel(item.id, "expired"))
                }
                throw FileTransferException("expired", "그림 클립이 너무 오래 걸림")
            }
            // Clips fail immediately without a usable session, while regular files block in
            // awaitControl until one appears.
            val c = if (item.clip) {
                // 그림은 연결을 기다리지 않고 바로 실패한다.
                val current = control ?: throw FileTransferException(NOT_CONNECTED, "맥과 연결돼 있지 않음")
                if (!macCaps.contains("file"))
                    throw FileTransferException(MAC_OLD,
                        "맥 앱이 파일 전송을 모름")
                current
            } else awaitControl()   // 연결이 돌아오길 기다린다
            // Clears leftovers from earlier rounds, including a stale disconnect sentinel, before
            // the offer goes out, so awaitReply sees only answers to this offer.
            replies.clear()
            try {
                // The sixth field marks the offer as a clip whenever clipOrigin is set, and the
                // origin travels with it.
                c.send("file.offer", FileOffer.serializer(),
                    FileOffer(item.id, item.name, item.size, item.mime, item.sha!!,
                        if (item.clipOrigin != null) "clip" else null,
                        item.clipOrigin))
            } catch (e: IOException) {
                // A clip whose offer cannot be sent fails with not_connected. A regular file waits
                // until `control` is no longer this session and then starts the round again.
                if (item.clip) throw FileTransferException(NOT_CONNECTED, "offer 를 보내지 못함")
                waitReconnect(c)   // 새 세션이 붙으면 상단으로 돌아가 다시 awaitControl
                continue
            }
            LinkLog.i("FILE offer 보냄 n=${FileRules.logName(item.name)} size=${item.size}")
            // A 30-second wait. Null, from timeout or disconnect, loops back and the offer is sent
            // again.
            val reply = awaitReply(app, item, 30_000) ?: continue  // 끊김/타임아웃 → 재전송
            when (reply.type) {
                "file.reject" -> throw FileTransferException(reply.body(FileReject.serializer()).code, "맥이 거절")
                "file.done" -> {   // 맥이 이미 가지고 있어 전송 생략
                    // A failed done without a code is reported as write_failed.
                    val done = reply.body(FileDone.serializer())
                    if (!done.ok) throw FileTransferException(done.code ?: "write_failed", "맥이 버림")
                    return
                }
                "file.cancel" -> throw FileTransferException("cancelled", "맥에서 그만둠")
            }

            // Any reply not handled above is decoded as an accept.
            val accept = reply.body(FileAccept.serializer())
            // The offset must lie between 0 and the size inclusive. For example, size 1000 with
            // offset 1200 ends with bad_offer and no data connection.
            if (accept.offset !in 0..item.size)
                throw FileTransferException("bad_offer", "offset 이상 ${accept.offset}")
            LinkLog.i("FILE 맥이 수락 n=${FileRules.logName(item.name)} offset=${accept.offset}")

            // Set only after an accept, so cancel and expiry notify the Mac with file.cancel only
            // once it has agreed to receive.
            item.offered = true
            // Follows the last position reported by the chunk callback, so the catch below can
            // tell whether this attempt made progress.
            var transferred = accept.offset
            try {
                // Each attempt opens a fresh data socket, and `use` closes it on every path. The
                // first frame, of kind 1, is a file.data envelope carrying the accept token,
                // followed by the file from the accepted offset. The block yields the decoded
                // done, or null when none arrived.
                val done = Link.openData(app).use { sock ->
                    val out = BufferedOutputStream(sock.getOutputStream(), 1 shl 20)
                    // Kind 1 marks the envelope frame; the receive side treats chunks as kind 2.
                    Frames.write(out, 1,
                        Envelope.of("file.data", FileData.serializer(), FileData(accept.token)).toBytes())
                    // The callback throws IOException on cancellation, which lands in the catch
                    // below and then in cancelled(item).
                    ChunkSender.send(item.channel, item.size, accept.offset, out) {
                        if (item.cancelled) throw IOException("그만둠")
                        transferred = it   // 실제로 보낸 만큼 따라간다
                        if (!item.clip) FileNotify.progress(app, item.id, true, item.name, it, item.size)
                    }
                    // 맥이 기록을 끝낼 때까지 최대 10분 기다린다
                    val finalReply = awaitReply(app, item, 600_000)
                    // A cancel from the Mac ends the send. Any other non-done reply, or none,
                    // makes the block yield null, and the round restarts from the offer.
                    if (finalReply?.type == "file.cancel") throw FileTransferException("cancelled", "맥에서 그만둠")
                    finalReply?.takeIf { it.type == "file.done" }?.body(FileDone.serializer())
                } ?: continue   // done 이 안 오면 offer 부터 다시
                // A failed done without a code is reported as write_failed, matching the
                // offer-time done.
                if (!done.ok) {
                    throw FileTransferException(done.code ?: "write_failed", "맥이 버림")
                }
                return
            } catch (e: IOException) {
                // Checked first, so a user cancel that broke the stream is reported as cancelled
                // rather than counted as a failure.
                if (item.cancelled) cancelled(item)
                // 실제로 더 보냈으면 실패 횟수를 처음부터 센다.
                if (transferred > accept.offset) offerFailures = 0
                LinkLog.i("FILE 데이터 연결 끊김(보내기) n=${FileRules.logName(item.name)} ${e.javaClass.simpleName}: ${e.message} (${offerFailures + 1}/$RETRIES)")
                // For example, five breaks in a row without new bytes end the send with "gone"
                // after a file.cancel. If the third attempt sent data, the counter drops to 0 and
                // is then incremented to 1.
                if (++offerFailures >= RETRIES) {
                    runCatching {
                        control?.send("file.cancel", FileCancel.serializer(),
                            FileCancel(item.id, "gone"))
                    }
                    throw FileTransferException("gone", "데이터 연결이 계속 끊김")
                }
                // Regular files show a paused notice between attempts; clips do not.
                if (!item.clip) FileNotify.paused(app, item.id, true, item.name)
                // An interrupt during this pause propagates out, and sendLoop ends the thread.
                Thread.sleep(2_000)   // 다음 offer → accept가 맥의 오프셋을 알려 이어받기
            }
        }
        // Reached only when the cancelled flag stops the loop. A queued item cancelled before its
        // turn is still hashed first and then ends here without an offer.
        cancelled(item)
    }

    /** offer 가 맥에 닿았으면 취소를 알리고 cancelled 로 끝낸다. */
    private fun cancelled(item: Outgoing): Nothing {
        // Because `offered` is set only after an accept, a cancel before any accept sends nothing
        // to the Mac.
        if (item.offered) runCatching {
            control?.send("file.cancel", FileCancel.serializer(),
                FileCancel(item.id, "cancelled"))
        }
        throw FileTransferException("cancelled", "그만둠")
    }

    /**
     * Returns once `control` is anything other than the failed session, including null after
     * detach; awaitControl then does the real waiting. The 5-second timeout re-checks even without
     * a notify.
     */
    private fun waitReconnect(old: Control) {
        synchronized(lock) {
            // 새 제어 세션이 붙을 때까지 5초마다 다시 본다
            while (control === old) lock.wait(5_000)
        }
    }

    /** 보낼 것과 받는 것이 모두 없나 */
    fun idle() = synchronized(lock) { queue.isEmpty() } && incoming.isEmpty()

    /** 보내기/받기를 id 로 취소한다. */
    fun cancel(id: String) {
        // A queued or in-flight send observes the flag in sendOne, awaitReply or the chunk
        // callback; an unknown id changes nothing.
        synchronized(lock) { queue.find { it.id == id } }?.cancelled = true
        // Same handling as a file.cancel from the Mac: set the flag, then close the socket so the
        // blocked read fails.
        incoming[id]?.let {
            it.cancelled = true
            // 데이터 연결을 닫아 받기를 바로 멈춘다
            runCatching { it.socket?.close() }
        }
    }

    /** 보낼 파일 하나. clipOrigin 이 있으면 그림 클립이다. */
    class Outgoing(
        val id: String,
        val name: String,
        val size: Long,
        val mime: String,
        val pfd: ParcelFileDescriptor,
        val temp: File? = null,
        val clipOrigin: String? = null,
        val onDone: ((String?) -> Unit)? = null,
    ) {
        /**
         * Derived from clipOrigin, so clip handling follows the origin value.
         */
        val clip: Boolean get() = clipOrigin != null
        /**
         * Elapsed-realtime timestamp from construction, compared with CLIP_MAX_WAIT_MS by sendLoop
         * and sendOne.
         */
        val created = SystemClock.elapsedRealtime()
        /**
         * Filled in by sendOne's first round and reused by later rounds.
         */
        @Volatile var sha: String? = null
        /**
         * Set from another thread by cancel; volatile so the sending thread sees it.
         */
        @Volatile var cancelled = false
        /**
         * Written by the sender thread after an accept and read when deciding whether to send
         * file.cancel.
         */
        @Volatile var offered = false

        /**
         * Created on first use by hashing and reused by ChunkSender for the data.
         */
        internal val channel: FileChannel by lazy { FileInputStream(pfd.fileDescriptor).channel }

        /**
         * Closes the descriptor, ignoring errors, and deletes any temp copy. sendLoop or
         * dropQueuedClips calls it once the item leaves the queue.
         */
        fun close() {
            runCatching { pfd.close() }
            temp?.delete()
        }
    }

    // ---------- 받기 ----------

    private class Incoming(val offer: FileOffer, val name: String, val uri: Uri,
                           val file: File? = null) {
        /**
         * Set only while a data connection is open, so cancel and detach can close it to abort a
         * blocked read.
         */
        @Volatile var socket: Socket? = null      // 데이터 연결
        @Volatile var cancelled = false
    }

    /** in.<id> 복구 기록: "uri|size|sha" — 어느 파일의 부분 데이터인지 검증용 */
    private fun prefs(app: Context) = app.getSharedPreferences("files", Context.MODE_PRIVATE)

    /**
     * Runs on an executor thread and quietly ignores offers that arrive with no session. The steps
     * are: clip rules for new clips, a repeat-of-completed check, free-space and resume-offset
     * checks, then reuse or creation of the target. It replies with accept plus a fresh token and
     * offset, reads kind-2 chunk frames on a new data socket until the writer is complete, and
     * verifies the hash. A FileTransferException finishes the transfer with that code; any other
     * failure pauses it so a later offer resumes, except for clips, which are dropped.
     */
    private fun receiveOffer(app: Context, m: Envelope, offer: FileOffer) {
        val c = control ?: return   // 끊겼으면 조용히 — 보내는 쪽이 연결 회복 뒤 다시 보낸다
        // 새 그림 offer는 그림 규칙으로 먼저 거른다.
        if (offer.isClip && incoming[offer.transferId] == null) {
            ClipImageRules.check(offer)?.let { code ->
                LinkLog.i("CLIP 그림 받지 않음 size=${offer.size} mime=${offer.mime} code=$code")
                runCatching { c.send("file.reject", FileReject.serializer(),
                    FileReject(offer.transferId.take(64), code), m.id) }
                return
            }
        }
        // 최근에 완료한 전송의 재-offer → 저장 없이 done만 다시 보낸다.
        val now = System.currentTimeMillis()
        // 하루 넘은 완료 기록은 버린다.
        completedIn.entries.removeIf { now - it.value > 24 * 60 * 60_000L }
        // A repeat of a transfer completed within the last day gets a successful done and nothing
        // is stored again.
        if (completedIn.containsKey(offer.transferId)) {
            runCatching { c.send("file.done", FileDone.serializer(),
                FileDone(offer.transferId, ok = true),
                m.id) }
            return
        }
        // 남은 자리: 일반 수신은 외부 저장소, 그림 클립은 앱 캐시를 본다.
        val free = runCatching {
            // Clips are checked against the cache directory and regular files against external
            // storage. If StatFs fails, free space is null.
            StatFs((if (offer.isClip) app.cacheDir else Environment.getExternalStorageDirectory()).path).availableBytes
        }.getOrNull()
        // An invalid id never matches or restores anything, so the offer gets a fresh target.
        // Clips are not restored because only regular files write a recovery record.
        var existing = if (FileRules.isValidId(offer.transferId))
            incoming[offer.transferId] ?: if (!offer.isClip) restore(app, offer) else null
        else null
        val storedSize = existing?.let {
            runCatching {
                // The size of what is already stored, read from the provider; null when the entry
                // can no longer be opened.
                app.contentResolver.openFileDescriptor(it.uri, "r")?.use { pfd -> pfd.statSize }
            }.getOrNull()
        }
        // 기록이 가리키는 파일을 열 수 없으면 버리고 새로 받는다.
        if (existing != null && storedSize == null) {
            drop(app, existing)
            existing = null
        }
        // FileRules turns the stored size and the offered size into the offset where writing
        // resumes.
        val offset = FileRules.resumeOffset(storedSize, offer.size)
        // 남은 자리 검사에는 "이미 받아 놓은 만큼"도 포함해 본다
        val reason = FileRules.check(offer, free?.let { it + offset })
        // For example, 100 MB free with 40 MB already stored passes 140 MB to the check.
        if (reason != null) {
            LinkLog.i("FILE 받지 않음 n=${FileRules.logName(offer.name)} size=${offer.size} code=$reason")
            runCatching { c.send("file.reject", FileReject.serializer(),
                FileReject(offer.transferId.take(64), reason), m.id) }
            // A rejected offer also discards any partial data and recovery record for this id.
            if (existing != null) drop(app, existing)
            // bad_offer 와 그림은 알림을 띄우지 않는다.
            if (reason != "bad_offer" && !offer.isClip) {
                FileNotify.failed(app, offer.transferId, FileRules.sanitize(offer.name), false, reason)
            }
            return
        }
        // Reuses a paused or restored target; otherwise it creates a clip file or a pending
        // Downloads entry. If creation fails, the offer is rejected with write_failed.
        val inc = existing ?: (if (offer.isClip) createClip(app, offer) else create(app, offer)) ?: run {
            runCatching { c.send("file.reject", FileReject.serializer(),
                FileReject(offer.transferId, "write_failed"), m.id) }
            return
        }
        // Registered before the data phase, so cancel and detach can reach this receive.
        incoming[offer.transferId] = inc
        val pfd = try {
            // Opened read-write, so the same descriptor serves writing at the offset and the later
            // hash read.
            app.contentResolver.openFileDescriptor(inc.uri, "rw") ?: throw IOException("열 수 없음")
        } catch (e: Exception) {
            LinkLog.i("FILE 받을 자리 열기 실패 n=${FileRules.logName(inc.name)} ${e.javaClass.simpleName}")
            runCatching { c.send("file.reject", FileReject.serializer(),
                FileReject(offer.transferId, "write_failed"), m.id) }
            drop(app, inc)
            if (!offer.isClip) FileNotify.failed(app, offer.transferId, inc.name, false, "write_failed")
            return
        }
        // Each accept gets a new token; the sender must present it in its first data frame.
        val token = FileRules.newToken()
        try {
            c.send("file.accept", FileAccept.serializer(),
                FileAccept(offer.transferId, token, offset), m.id)
        } catch (e: IOException) {   // 보내는 쪽이 재연결 후 다시 offer 한다
            // The entry stays in `incoming`, so the sender's next offer resumes on the same
            // target.
            pfd.close()
            return
        }
        LinkLog.i("FILE 받기 수락 n=${FileRules.logName(inc.name)} size=${offer.size} offset=$offset")
        val t0 = System.currentTimeMillis()
        try {
            // `use` closes the descriptor however the block ends. Two channels share it: `out` for
            // writing and `src` for the final hash check.
            val finishedClean = pfd.use {
                val out = FileOutputStream(pfd.fileDescriptor).channel
                val src = FileInputStream(pfd.fileDescriptor).channel
                // A failure creating the writer becomes write_failed rather than a pause.
                val writer = writeToDisk { ChunkWriter(out, offer.size, offset) }
                // Publishing the socket before checking the flag also catches a cancel that
                // arrived before the socket existed.
                Link.openData(app).use { s ->
                    inc.socket = s
                    if (inc.cancelled) throw IOException("그만둠")
                    // 청크가 60초 동안 안 오면 끊는다(오프셋 재개라 안전)
                    s.soTimeout = 60_000
                    // The token frame has kind 1; every later frame must have kind 2, or the
                    // connection is treated as broken.
                    Frames.write(s.getOutputStream(), 1,
                        Envelope.of("file.data", FileData.serializer(), FileData(token)).toBytes())
                    val inp = BufferedInputStream(s.getInputStream(), 1 shl 20)
                    var lastStatus = 0L
                    // Runs until the writer has received all offer.size bytes; any missing or
                    // wrong frame throws and ends the loop.
                    while (!writer.complete) {
                        if (inc.cancelled) throw IOException("그만둠")
                        val f = Frames.read(inp) ?: throw IOException("맥이 데이터 연결을 닫음")
                        if (f.kind != 2) throw IOException("청크가 아님")
                        // A disk error here turns into write_failed and finishes the transfer,
                        // unlike a network error, which only pauses it.
                        writeToDisk { writer.write(f.payload) }
                        if (!offer.isClip) FileNotify.progress(app, offer.transferId, false, inc.name,
                            writer.received, offer.size)
                        val now = System.currentTimeMillis()
                        // 맥에는 1초에 한 번만 진행률을 알린다
                        if (now - lastStatus >= 1_000L) {
                            runCatching { control?.send("file.progress", FileProgress.serializer(),
                                FileProgress(offer.transferId, writer.received)) }
                            lastStatus = now
                        }
                    }
                }
                // Cleared once the data socket has been closed by `use`, so later cancels do not
                // touch it.
                inc.socket = null
                // 다 받았으면 같은 디스크 채널로 sha 를 검증한다.
                writeToDisk { writer.verify(offer.sha256, src) }
            }
            // Catches a cancel that arrived after the data loop ended but before the result was
            // published.
            if (inc.cancelled) throw IOException("그만둠")
            finishIncoming(app, inc, finishedClean, System.currentTimeMillis() - t0)
        } catch (e: FileTransferException) {
            inc.socket = null
            // A cancel that caused the failure is reported as a cancel, not as the failure code.
            if (inc.cancelled) {
                cancelIncoming(app, inc)
                return
            }
            LinkLog.i("FILE 받기 실패 n=${FileRules.logName(inc.name)} code=${e.code}")
            finishIncoming(app, inc, false, 0, e.code)
        } catch (e: Exception) {
            inc.socket = null
            // The closed socket from a cancel shows up as an ordinary IOException, so the flag
            // decides which path is taken.
            if (inc.cancelled) {
                cancelIncoming(app, inc)
                return
            }
            // 일시 중단: 복구 기록을 남겨 두어 재연결 후 새 offer가 이어받는다
            LinkLog.i("FILE 데이터 연결 끊김(받기) n=${FileRules.logName(inc.name)} ${e.javaClass.simpleName}: ${e.message}")
            // 그림은 이어받지 않고 바로 버린다.
            if (offer.isClip) { drop(app, inc); return }
            // The incoming entry and recovery record are kept, so the paused receive resumes when
            // the sender re-offers.
            FileNotify.paused(app, offer.transferId, false, inc.name)
            return
        }
    }

    /** 디스크 쓰기의 IOException 을 write_failed 로 바꾼다. */
    private inline fun <T> writeToDisk(action: () -> T): T =
        try { action() } catch (e: IOException) { throw FileTransferException("write_failed", "저장 실패 ${e.javaClass.simpleName}") }

    /**
     * Tells the Mac the receive was cancelled, discards the partial data and, for regular files,
     * clears the progress notice.
     */
    private fun cancelIncoming(app: Context, inc: Incoming) {
        LinkLog.i("FILE 받기 그만둠 n=${FileRules.logName(inc.name)}")
        runCatching { control?.send("file.cancel", FileCancel.serializer(),
            FileCancel(inc.offer.transferId, "cancelled")) }
        drop(app, inc)
        if (!inc.offer.isClip) FileNotify.clearProgress(app)
    }

    /** 검증 결과를 반영한다: 성공이면 공개(클립은 받은 그림으로 넘김), 실패면 부분물 폐기.
     * 공개에 실패하면 write_failed 로 done 을 보낸다. */
    private fun finishIncoming(app: Context, inc: Incoming, ok: Boolean, ms: Long,
                               failCode: String = "hash") {
        // The clip branch is chosen by the presence of a temp file; a regular file has only a
        // provider URI.
        val tid = inc.offer.transferId
        if (ok && inc.file != null) {
            // 클립: 받은 이름으로 바꾸고 그림으로 넘긴다.
            val file = inc.file
            val final = File(file.parentFile, ClipLink.receivedName(file.name))
            // A failed rename re-enters this method with ok false, which sends a failed done with
            // write_failed and deletes the temp file.
            if (!file.renameTo(final)) {
                LinkLog.i("CLIP 그림 이름 바꾸기 실패")
                finishIncoming(app, inc, false, 0, "write_failed"); return
            }
            // Removed from `incoming` and recorded as completed before done is sent, so a quick
            // re-offer gets the duplicate reply.
            incoming.remove(tid)
            completedIn[tid] = System.currentTimeMillis()
            runCatching { control?.send("file.done", FileDone.serializer(),
                FileDone(tid, true)) }
            LinkLog.i("CLIP 그림 받음 size=${inc.offer.size} mime=${inc.offer.mime} ms=$ms origin=${inc.offer.origin ?: "-"}")
            ClipLink.receivedImage(app, final, inc.offer.origin)
            return
        }
        if (ok) {
            // is_pending 을 풀어 공개한다. 공개에 성공했을 때만 성공 done 을 보낸다.
            val born = runCatching {
                app.contentResolver.update(inc.uri,
                    ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            }.isSuccess
            // The receive is forgotten and its recovery record deleted whether or not publishing
            // worked.
            incoming.remove(tid)
            prefs(app).edit().remove("in.$tid").apply()
            completedIn[tid] = System.currentTimeMillis()
            runCatching { control?.send("file.done", FileDone.serializer(),
                FileDone(tid, born, if (born) null else "write_failed")) }
            LinkLog.i("FILE 받음 n=${FileRules.logName(inc.name)} size=${inc.offer.size} ms=$ms ${if (born) "ok" else "공개 실패"}")
            if (born) {
                // 프로바이더가 실제 붙인 이름을 쓰고, 못 읽으면 정한 이름으로 대체한다.
                val shown = displayName(app, inc.uri) ?: inc.name
                FileNotify.received(app, tid, shown, inc.uri, inc.offer.mime)
            }
        } else {
            LinkLog.i("FILE 버림 n=${FileRules.logName(inc.name)} size=${inc.offer.size} code=$failCode")
            runCatching { control?.send("file.done", FileDone.serializer(),
                FileDone(tid, false, failCode)) }
            drop(app, inc)   // 부분물 폐기
            // Only regular files show a failure notice; clips end silently.
            if (inc.file == null) FileNotify.failed(app, tid, inc.name, false, failCode)
        }
    }

    /** 프로바이더가 실제로 붙인 표시 이름을 읽는다. */
    private fun displayName(app: Context, uri: Uri): String? = runCatching {
        // Reads DISPLAY_NAME from the first row; a missing row or any query failure gives null.
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /** 받기를 정리한다. 클립은 임시 파일만 지우고, 파일 항목은 복구 기록과 Downloads 항목을 함께 지운다. */
    private fun drop(app: Context, inc: Incoming) {
        // Removing the entry first means cancel, idle and offer lookups stop seeing this receive.
        incoming.remove(inc.offer.transferId)
        // Clips keep no recovery record or provider entry, so deleting the temp file is enough.
        if (inc.file != null) { inc.file.delete(); return }
        prefs(app).edit().remove("in.${inc.offer.transferId}").apply()
        // Deleting the pending entry also removes its partial bytes; errors are ignored.
        runCatching { app.contentResolver.delete(inc.uri, null, null) }
    }

    /** 그림을 받을 임시 파일을 만든다. 확장자는 MIME에서만 정한다. 남아 있던 같은 파일은 지우고 새로 만든다. */
    private fun createClip(app: Context, offer: FileOffer): Incoming? = runCatching {
        // Any failure here, including createNewFile returning false, is logged and gives null,
        // which the caller turns into write_failed.
        val dir = ClipLink.clipDir(app)
        val f = File(dir, "part-${offer.transferId}.${ClipImageRules.ext(offer.mime)}")
        f.parentFile?.mkdirs()
        // Deleting a leftover first makes the file start empty, which matches the zero offset used
        // for new clips.
        f.delete()
        check(f.createNewFile())
        Incoming(offer, f.name, Uri.fromFile(f), file = f)
    }.onFailure { e ->
        LinkLog.i("CLIP 그림 받을 자리 못 만듦 ${e.javaClass.simpleName}")
    }.getOrNull()

    /**
     * Inserts a pending Downloads entry under a subfolder with the sanitized name, then writes the
     * recovery record. Without the record, restore could not find the entry after the in-memory
     * map is lost.
     */
    private fun create(app: Context, offer: FileOffer): Incoming? {
        val name = FileRules.sanitize(offer.name)
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, offer.mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Mitten")
            put(MediaStore.Downloads.IS_PENDING, 1)   // 검증 끝까지 안 보임
        }
        val uri = runCatching { app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) }
            .onFailure { LinkLog.i("FILE 받을 자리 못 만듦 ${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull() ?: return null
        // The record is "<uri>|<size>|<sha>", for example "<uri>|1048576|<sha>".
        prefs(app).edit().putString("in.${offer.transferId}",
            "$uri|${offer.size}|${offer.sha256}").apply()
        return Incoming(offer, name, uri)
    }

    /** 복구 기록이 같은 크기·sha 의 offer 를 가리키면 그 받기 항목으로 이어받는다. */
    private fun restore(app: Context, offer: FileOffer): Incoming? {
        // A recovery record is used only if it has exactly three parts and its size and hash match
        // the offer. For example, a record with size 2097152 for an offer of 1048576 gives null,
        // and a fresh entry is created.
        val saved = prefs(app).getString("in.${offer.transferId}", null) ?: return null
        val parts = saved.split('|')
        if (parts.size != 3 || parts[1] != offer.size.toString() || parts[2] != offer.sha256) return null
        return Incoming(offer, FileRules.sanitize(offer.name), Uri.parse(parts[0]))
    }
}
