/*
 * Keeps a queue of forwarded notifications until the other side acknowledges them, stored in a
 * file encrypted with an AES-GCM key from the Android Keystore. The decoded backlog is cached in
 * state after the first load, and load and save read and write that cache together with the file.
 * add, pending, ack and clear queue their work on the single io thread, so file and cache changes
 * never interleave. connected starts a new SentSeqs record per session, and ack trims the
 * acknowledged range against it. pending also drops items that fit in no batch.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.Backlog
import com.pelnefen.mitten.protocol.BacklogItem
import com.pelnefen.mitten.protocol.NotifPosted
import com.pelnefen.mitten.protocol.SentSeqs
import com.pelnefen.mitten.protocol.protocolJson
import java.io.File
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 알림 전송 백로그 보관소.
 *
 * 알림을 Android Keystore 키([KEY_ALIAS], AES-GCM)로 암호화한 파일에 쌓아 두고, 접수 회신([ack])이
 * 올 때까지 보관한다. 이미지 첨부는 [BacklogImages] 가 함께 관리한다.
 * 보관 변경은 모두 단일 스레드 [io] 위에서 차례로 처리된다.
 */
object NotifBacklogStore {

    private const val FILE = "notif-backlog.bin"
    private const val KEY_ALIAS = "mitten-notif-backlog"
    private const val IV_BYTES = 12

    /**
     * Null until the first load; after that it is the source of truth, and it is only read or
     * written from tasks on io.
     */
    private var state: Backlog? = null

    // 현재 세션에서 실제로 보낸 seq 기록. 새 연결마다 새 객체로 바꿔 끼운다.
    @Volatile private var sent = SentSeqs()

    // 여러 스레드에서 오는 보관 변경을 한 줄로 세운다.
    private val io = Executors.newSingleThreadExecutor { task ->
        Thread(task, "notif-backlog").apply { isDaemon = true }
    }

    /** 알림을 백로그에 보관하고, 새 항목의 seq 를 돌려준다. */
    fun add(
        context: Context,
        notif: NotifPosted,
        picture: Bundle? = null,
        images: Boolean = false,
    ): Future<Long> {
        val ctx = context.applicationContext
        // The caller gets a Future and may block on get() to learn the new seq; the load, add and
        // save all happen inside one io task.
        val added = io.submit<Long> {
            val before = load(ctx)
            val next = before.add(notif, System.currentTimeMillis())
            save(ctx, next)
            LinkLog.i("BACKLOG \ubcf4\uad00 seq=${before.nextSeq} n=${next.items.size}")
            before.nextSeq // 추가 전의 nextSeq 가 새 항목의 seq
        }
        // 이미지가 달린 메시지가 있을 때만 그림을 따로 보관한다.
        if (images && notif.messages.orEmpty().any { it.imageUri != null }) {
            // Queued after the add task on the same single thread, so the image capture runs only
            // once the item is saved; a capture failure is logged and never affects the returned
            // seq.
            io.execute {
                runCatching { BacklogImages.capture(ctx, notif, picture) }
                    .onFailure { LinkLog.i("IMG \ubcf4\uad00 \uc2e4\ud328 ${it.javaClass.simpleName}") }
            }
        }
        return added
    }

    /** 새 세션 — 보낸 seq 기록을 새로 시작하고 [BacklogImages] 에도 알린다. */
    fun connected(): SentSeqs {
        val seqs = SentSeqs()
        sent = seqs
        BacklogImages.connected()
        return seqs
    }

    /** 만료 항목을 정리한 뒤 지금 보낼 백로그 묶음 목록을 돌려준다. */
    fun pending(context: Context): Future<List<List<BacklogItem>>> {
        val ctx = context.applicationContext
        return io.submit<List<List<BacklogItem>>> {
            val now = System.currentTimeMillis()
            val before = load(ctx)
            val next = before.expire(now)
            if (next != before) save(ctx, next)
            BacklogImages.prune(ctx)
            val sizes = BacklogImages.sizes(ctx)
            // 묶음 크기 계산에 보관된 그림 크기를 더한다.
            val batches = next.batches { seq -> sizes[seq] ?: 0 }
            // A local list of the items that landed in some batch, separate from the sent field;
            // its items count is compared with the stored items count.
            val sent = batches.flatten()
            // For example, with 10 stored items and batches holding 8, the 2 left over are logged
            // and the backlog is saved with only those 8.
            if (sent.size < next.items.size) {
                // 어느 묶음에도 들지 못한 항목은 보관에서 버린다.
                LinkLog.i("BACKLOG \ub108\ubb34 \ucee4\uc11c \ubc84\ub9bc n=${next.items.size - sent.size}")
                save(ctx, next.copy(items = sent))
            }
            if (batches.isNotEmpty()) {
                LinkLog.i("BACKLOG \ubcf4\ub0c4 n=${batches.sumOf { it.size }} \ubb36\uc74c=${batches.size}")
            }
            batches
        }
    }

    /**
     * 접수 회신 도착. [upTo] 를 이 세션에서 실제로 보낸 seq 로 깎아([SentSeqs.acked]) 그 범위의
     * 항목을 보관에서 내리고, 보관된 그림도 [upTo] 까지 따라 치운다.
     */
    fun ack(context: Context, upTo: Long) {
        val ctx = context.applicationContext
        // The record is read at call time, so a connected() that runs before this task still acks
        // against the session that was current when ack was called.
        val seqs = sent
        io.execute {
            val before = load(ctx)
            val next = before.ack(seqs.acked(upTo))
            if (next != before) save(ctx, next)
            // Counts items at or below upTo that survived the ack. For example, with upTo=5 and
            // only 3, 4 and 5 sent this session, a stored item 2 stays and safe is 1.
            val safe = next.items.count { it.seq <= upTo } // upTo 이하인데 보내지 않아 남은 항목
            LinkLog.i("BACKLOG \ub9e5 \ubc1b\uc74c upTo=$upTo \ub0a8\uc74c=${next.items.size}" +
                if (safe > 0) " \uc548\ubcf4\ub0c4=$safe" else "")
            // Images are trimmed by the raw upTo, not by the session-filtered range used for the
            // items.
            BacklogImages.ack(ctx, upTo)
        }
    }

    /** 백로그와 보관된 그림을 모두 지운다. */
    fun clear(context: Context) {
        val ctx = context.applicationContext
        io.execute {
            // Setting an empty backlog instead of null keeps load from reading the file again.
            state = Backlog()
            File(ctx.filesDir, FILE).delete()
            BacklogImages.clear(ctx)
            LinkLog.i("BACKLOG \uc9c0\uc6c0")
        }
    }

    private fun load(context: Context): Backlog {
        state?.let { return it }
        val file = File(context.filesDir, FILE)
        // File layout is the 12-byte IV followed by the GCM ciphertext with its 128-bit tag. A
        // missing file means an empty backlog, and any failure deletes the file and starts empty.
        val loaded = if (!file.exists()) Backlog() else runCatching {
            val buf = file.readBytes()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding") // 파일 앞 IV_BYTES 가 IV
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, buf, 0, IV_BYTES))
            val plain = cipher.doFinal(buf, IV_BYTES, buf.size - IV_BYTES)
            protocolJson.decodeFromString(Backlog.serializer(), plain.decodeToString())
        }.getOrElse { // 읽기·복호화·해석 실패 — 파일을 지우고 빈 백로그로 시작한다
            LinkLog.i("BACKLOG \ubabb \uc77d\uc74c ${it.javaClass.simpleName} \u2192 \ube44\uc6c0")
            file.delete()
            Backlog()
        }
        // Even the empty fallback is cached, so a broken file is read at most once per process.
        state = loaded
        return loaded
    }

    private fun save(context: Context, backlog: Backlog) {
        state = backlog
        val file = File(context.filesDir, FILE)
        // An empty backlog leaves no file at all, which load later reads back as an empty Backlog.
        if (backlog.items.isEmpty()) {
            file.delete()
            return
        }
        runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider picks a fresh one on every save, and cipher.iv is
            // written in front of the ciphertext for load to reuse.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val sealed = cipher.iv + cipher.doFinal(
                protocolJson.encodeToString(Backlog.serializer(), backlog).encodeToByteArray())
            // Writing to a temp file and then renaming keeps the old file whole if the write fails
            // partway; a failed rename raises inside runCatching and is only logged.
            val tmp = File(context.filesDir, "$FILE.tmp")
            tmp.writeBytes(sealed)
            if (!tmp.renameTo(file)) error("rename")
        }.onFailure { // 저장 실패는 기록만 남기고 메모리 상태는 그대로 둔다
            LinkLog.i("BACKLOG \uc800\uc7a5 \uc2e4\ud328 ${it.javaClass.simpleName}")
        }
    }

    /**
     * Returns the key under KEY_ALIAS if present, otherwise generates a 256-bit AES key limited to
     * GCM with no padding for encrypt and decrypt.
     */
    internal fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(spec)
            generateKey()
        }
    }
}
