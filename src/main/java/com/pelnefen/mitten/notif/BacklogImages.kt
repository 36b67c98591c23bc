/*
 * Shrinks the images in a posted notification's messages and stores each one as its own AES-GCM
 * encrypted file named by photo id, using NotifBacklogStore's key. It then tracks delivery so
 * files are deleted once they are acknowledged or taken. capture stores the files, attached
 * records ids sent in a transfer, ack deletes the ids acknowledged up to upTo, and take hands one
 * over on demand. The delivered, uris and done records are guarded by the object's lock, while
 * file I/O runs outside it. connected and clear reset the records, and prune removes the files
 * that BacklogPhotos.evict selects.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import android.os.Bundle
import android.util.Base64
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.BacklogPhotos
import com.pelnefen.mitten.protocol.NotifHash
import com.pelnefen.mitten.protocol.NotifPosted
import com.pelnefen.mitten.protocol.PhotoDeliveries
import com.pelnefen.mitten.protocol.PostedMessage
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * 알림 메시지 이미지를 작게 줄여 암호화해 두는 저장소.
 * 파일 하나가 이미지 한 장(IV + AES-GCM 암호문)이고, 키는 NotifBacklogStore와 같다.
 */
object BacklogImages {

    private const val DIR = "backlog-images"
    /**
     * Each file holds a 12-byte IV, then the ciphertext with GCM's 16-byte tag appended.
     */
    private const val IV_BYTES = 12
    private const val TAG_BYTES = 16

    // 아래 셋은 모두 this로 잠가 쓴다. uris는 사진 id → 원본 이미지 URI.
    private val delivered = PhotoDeliveries()
    private val uris = HashMap<String, String>()
    // 전달이 끝난 사진 id (ack·take로 거둠). connected·clear 때만 잊는다.
    private val done = HashSet<String>()

    private fun dir(context: Context) = File(context.filesDir, DIR)

    fun capture(context: Context, body: NotifPosted, picture: Bundle?) {
        val messages = body.messages ?: return
        val dir = dir(context); dir.mkdirs()
        var n = 0; var bytes = 0
        for (message in messages.asReversed()) {
            val uri = message.imageUri ?: continue
            val id = BacklogPhotos.id(body.key, message.time)
            // The URI is recorded even when the photo is skipped below, so attached can still map
            // this id to its source URI.
            val contains = synchronized(this) { uris[id] = uri; id in done }
            if (contains) continue   // 이미 전달이 끝난 사진은 다시 저장하지 않는다
            // An existing file means this photo was stored on an earlier post of the same
            // notification, so it is not re-encrypted.
            if (File(dir, id).exists()) continue
            // extra-picture URI는 알림 키·시각을 붙인 열쇠로 바꿔 넘긴다.
            val key = if (uri == "mitten:extra-picture")
                "picture|" + body.key + "|" + message.time else uri
            val small = MessageImages.small(context, key, uri, picture, body.key) ?: continue
            val jpeg = Base64.decode(small, Base64.NO_WRAP)
            // Only successful writes count, so n stays 0 when every image fails or is skipped, and
            // pruning and logging are then skipped.
            if (write(File(dir, id), jpeg)) { n++; bytes += jpeg.size }
        }
        if (n == 0) return
        val evicted = prune(context)
        val total = files(context)
        LinkLog.i("IMG 보관 k=${NotifHash.k(body.key)} n=$n bytes=$bytes" +
                " 전체=${total.size} 크기=${total.sumOf { stored -> stored.bytes }}" +
                if (evicted > 0) " 한도로지움=$evicted" else "")
    }

    /**
     * 보관된 사진 id → base64 크기(ceil(len/3)*4). IV와 태그를 뺀 JPEG 길이로, 복호 없이 계산한다.
     */
    fun sizes(context: Context): Map<String, Int> = files(context).associate { stored ->
        stored.id to (((stored.bytes - IV_BYTES - TAG_BYTES).coerceAtLeast(0L) + 2) / 3 * 4).toInt()
    }

    /** 한 장을 base64로 푼다 (없으면 null, 못 읽으면 파일을 지우고 null). */
    fun load(context: Context, id: String): String? {
        val file = File(dir(context), id)
        if (!file.exists()) return null
        return try {
            val stored = file.readBytes()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, NotifBacklogStore.key(),
                GCMParameterSpec(128, stored, 0, IV_BYTES))
            // doFinal checks the tag and throws if the file was altered or truncated, which leads
            // to the delete below.
            val jpeg = cipher.doFinal(stored, IV_BYTES, stored.size - IV_BYTES)
            Base64.encodeToString(jpeg, Base64.NO_WRAP)
        } catch (t: Throwable) {
            LinkLog.i("IMG 보관 못 읽음 ${t.javaClass.simpleName} → 지움")
            // An unreadable file is removed so later loads do not keep failing on it.
            file.delete(); null
        }
    }

    /** 연결될 때 전달 기록과 done을 비운다. */
    fun connected() { synchronized(this) { delivered.clear(); done.clear() } }

    /** 사진 묶음이 전송에 실림 — 전달 기록에 적고, 그 원본 URI를 sent에 더한다. */
    fun attached(items: List<Pair<String, Long>>, sent: MutableSet<String>) {
        synchronized(this) {
            delivered.record(items)
            for ((id, _) in items) uris[id]?.let(sent::add)
        }
    }

    /** upTo까지 확인된 사진 — 보관 파일을 지우고 done에 넣는다. */
    fun ack(context: Context, upTo: Long) {
        val ids = synchronized(this) {
            // Adding acknowledged ids to done stops capture from storing them again if the
            // notification is reposted.
            delivered.acked(upTo).onEach { uris.remove(it); done.add(it) }
        }
        if (ids.isEmpty()) return
        // Deletion happens outside the lock and only for ids that acked returned.
        ids.forEach { File(dir(context), it).delete() }
        LinkLog.i("IMG 보관 지움 n=${ids.size} 남음=${files(context).size}")
    }

    /** 있으면 base64로 풀어 돌려주고 파일은 지운다, 없으면 null. */
    fun take(context: Context, key: String, time: Long): String? {
        val id = BacklogPhotos.id(key, time)
        // When load returns null, the records stay unchanged; an unreadable file has already been
        // deleted inside load.
        val data = load(context, id) ?: return null
        File(dir(context), id).delete()
        // Marking the id done keeps capture from writing it again.
        synchronized(this) { delivered.remove(id); uris.remove(id); done.add(id) }
        return data
    }

    /** 기록을 모두 비우고 보관 폴더를 통째로 지운다. */
    fun clear(context: Context) {
        synchronized(this) { delivered.clear(); uris.clear(); done.clear() }
        dir(context).deleteRecursively()
    }

    /**
     * Files ending in .tmp are half-written by write, so they are excluded from sizes, eviction
     * and counts.
     */
    private fun files(context: Context): List<BacklogPhotos.Stored> = dir(context).listFiles().orEmpty()
        .filter { it.isFile && !it.name.endsWith(".tmp") }
        .map { BacklogPhotos.Stored(it.name, it.length(), it.lastModified()) }

    /** 만료·한도를 넘은 사진을 지운다. 지운 수 반환. */
    fun prune(context: Context): Int {
        val evict = BacklogPhotos.evict(files(context), System.currentTimeMillis())
        evict.forEach { File(dir(context), it).delete() }
        if (evict.isNotEmpty()) synchronized(this) {
            // Evicted ids leave delivered and uris but are not added to done, so a later capture
            // may store them again.
            for (id in evict) { delivered.remove(id); uris.remove(id) }
        }
        return evict.size
    }

    private fun write(file: File, jpeg: ByteArray): Boolean = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, NotifBacklogStore.key())
        val tmp = File(file.parentFile, file.name + ".tmp")
        // The IV comes from the cipher's own random choice. For example, a 1000-byte JPEG becomes
        // a 1028-byte file, and sizes reports (1000+2)/3*4 = 1336 for it.
        tmp.writeBytes(cipher.iv + cipher.doFinal(jpeg))
        if (!tmp.renameTo(file)) error("rename")   // 임시 파일에 다 쓴 뒤에야 제 이름으로 바꾼다
        true
    } catch (t: Throwable) {
        LinkLog.i("IMG 보관 저장 실패 ${t.javaClass.simpleName}"); false
    }
}
