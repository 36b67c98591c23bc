/*
 * Immutable queue of notifications held for later delivery. add gives each item an increasing
 * sequence number, ack removes delivered sequence numbers, and trim drops items older than 24h and
 * keeps at most the newest 500. batches splits what remains into groups limited by size for
 * sending. Every operation returns a new Backlog, so callers must store the returned value.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Backlog(
    val items: List<BacklogItem> = emptyList(),
    val nextSeq: Long = 1,
) {
    fun add(notif: NotifPosted, now: Long): Backlog {
        // Actions are removed before storing, and postedAt is the now passed to add.
        val item = BacklogItem(seq = nextSeq, postedAt = now, notif = notif.copy(actions = null))
        // nextSeq advances on every add and trim or ack never lowers it, so sequence numbers stay
        // unique.
        return Backlog(trim(items + item, now), nextSeq + 1)
    }

    fun expire(now: Long): Backlog = copy(items = trim(items, now))

    fun ack(acked: Set<Long>): Backlog = copy(items = items.filter { it.seq !in acked })

    // 按原始顺序分批；元数据单条超过上限的项被跳过，同一图片只计入一次。
    fun batches(
        maxBytes: Int = BATCH_BYTES,
        photoBytes: (String) -> Int = { 0 },
    ): List<List<BacklogItem>> {
        val result = mutableListOf<List<BacklogItem>>()
        var current = mutableListOf<BacklogItem>()
        var currentBytes = 0
        val countedPhotos = hashSetOf<String>()
        for (item in items) {
            val metadataBytes = protocolJson.encodeToString(BacklogItem.serializer(), item).toByteArray().size
            if (metadataBytes > maxBytes) continue
            // countedPhotos::add returns false for ids already seen in this call, so a photo
            // shared by several items is charged only to the first item that has it.
            val photoTransferBytes = BacklogPhotos.ids(item).filter(countedPhotos::add)
                .sumOf(photoBytes)
            val itemBytes = metadataBytes + photoTransferBytes
            // An item whose photos push it past maxBytes still gets a batch of its own, because a
            // split only happens when current is non-empty. Example: with maxBytes 100 and items
            // of 60 and 50 bytes, the result is [60] then [50].
            if (currentBytes + itemBytes > maxBytes && current.isNotEmpty()) {
                result += current
                current = mutableListOf()
                currentBytes = 0
            }
            current += item
            currentBytes += itemBytes
        }
        if (current.isNotEmpty()) result += current
        return result
    }

    companion object {
        const val MAX_ITEMS = 500
        const val MAX_AGE_MS = 86_400_000L
        const val BATCH_BYTES = 524_288

        // kind 缺失或为未接来电时才进入 backlog。
        fun keeps(notif: NotifPosted): Boolean = notif.kind == null || notif.kind == "missed_call"

        // 仅当 Mac 同时声明 notif.backlog 与 notif.outbox 能力时才本地积压。
        fun outbox(macCaps: Set<String>, notif: NotifPosted): Boolean =
            macCaps.contains("notif.backlog") &&
                macCaps.contains("notif.outbox") &&
                keeps(notif)

        private fun trim(items: List<BacklogItem>, now: Long): List<BacklogItem> =
            items
                .filter { now - it.postedAt <= MAX_AGE_MS }
                .takeLast(MAX_ITEMS)
    }
}
