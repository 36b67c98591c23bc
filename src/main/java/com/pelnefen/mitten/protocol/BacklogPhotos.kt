/*
 * Builds stable photo ids for backlog messages, attaches not-yet-sent images to backlog items
 * within a size budget, and chooses stored photos to delete. ids and fill both derive ids from the
 * notification key and message time, so they agree on which photo a message needs. fill adds each
 * attached photo to the caller's sent set under the sentId prefix, so a later call skips it, and
 * returns (id, seq) pairs for the caller. evict removes photos older than a day first, then
 * applies the count and byte caps.
 */
package com.pelnefen.mitten.protocol

import java.security.MessageDigest

// 补发消息照片的标识、补图与容量上限计算
object BacklogPhotos {
    // 默认值：最多 200 张，总字节 50 MB 封顶
    const val MAX_COUNT = 200
    const val MAX_BYTES: Long = 50L * 1024 * 1024
    const val FRAME_MARGIN = 16384

    // 单张照片标识：key + 消息时刻，SHA-256 截前 16 字节，转十六进制
    fun id(key: String, time: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$key|$time".encodeToByteArray())
        // Keeps the first 16 digest bytes, which gives a 32-character hex id.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    // 有图但还没带上图的消息的照片 id 清单
    fun ids(item: BacklogItem): List<String> =
        (item.notif.messages ?: emptyList())
            .filter { it.hasImage && it.image == null }
            .map { id(item.notif.key, it.time) }

    // 已发账上的照片 id：加 "backlog|" 前缀
    fun sentId(id: String) = "backlog|$id"

    // 给补发条目补上还没发过的照片，填进每条消息的 image。
    // load = 按 id 取图，取不到即跳过；总长度不超过 budget。
    // 返回 (补好的条目, 新发的 (照片id, seq))
    fun fill(
        items: List<BacklogItem>,
        sent: MutableSet<String>,
        budget: Int,
        load: (String) -> String?,
    ): Pair<List<BacklogItem>, List<Pair<String, Long>>> {
        // The budget is counted in string length, not in decoded bytes.
        var left = budget
        val newlySent = mutableListOf<Pair<String, Long>>()
        val out = items.map { item ->
            val messages = item.notif.messages ?: return@map item
            var changed = false
            val filled = messages.map { m ->
                if (!m.hasImage || m.image != null) return@map m
                val id = id(item.notif.key, m.time)
                if (sentId(id) in sent) return@map m
                // 超出剩余额度的这次不带
                val img = load(id) ?: return@map m
                // A too-large image is skipped, but later smaller ones can still fit: with 100
                // left, images of 150 then 80 leave the first out and attach the second, leaving
                // 20.
                if (img.length > left) return@map m
                left -= img.length
                sent.add(sentId(id))
                newlySent.add(id to item.seq)
                changed = true
                m.copy(image = img)
            }
            // Items with no newly attached image are returned as they were.
            if (changed) item.copy(notif = item.notif.copy(messages = filled)) else item
        }
        return out to newlySent
    }

    // 找出 after 里带图、而 before 同位置还没图的消息，返回它们的照片 id
    fun filled(before: NotifPosted, after: NotifPosted): List<String> {
        val prev = before.messages ?: emptyList()
        // Matches by index; a message beyond the end of before's list counts as newly filled
        // because getOrNull gives null.
        return (after.messages ?: emptyList()).filterIndexed { i, m ->
            m.image != null && prev.getOrNull(i)?.image == null
        }.map { id(after.key, it.time) }
    }

    // 已存照片：id、字节数、落地时间
    data class Stored(val id: String, val bytes: Long, val at: Long)

    // 返回要删的 id：超过一天的一律删；其余按落地时间从旧到新删，
    // 直到张数 ≤ maxCount 且总字节 ≤ maxBytes
    fun evict(
        files: List<Stored>,
        now: Long,
        maxCount: Int = MAX_COUNT,
        maxBytes: Long = MAX_BYTES,
    ): List<String> {
        /**
         * 86,400,000 ms is one day; a photo exactly one day old is kept.
         */
        val (expired, rest) = files.partition { now - it.at > Backlog.MAX_AGE_MS }
        val drop = expired.map { it.id }.toMutableList()
        var count = rest.size
        var bytes = rest.sumOf { it.bytes }
        /**
         * Oldest first: three 20 MB files total 60 MB, so the oldest is dropped and the loop stops
         * at 40 MB.
         */
        for (f in rest.sortedBy { it.at }) {
            if (count <= maxCount && bytes <= maxBytes) break
            drop.add(f.id)
            count--
            bytes -= f.bytes
        }
        return drop
    }
}
