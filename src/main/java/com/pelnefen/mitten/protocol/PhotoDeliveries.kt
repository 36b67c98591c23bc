/*
 * Holds pending photo ids with the highest sequence each was sent under, and releases them once an
 * acknowledgement reaches that sequence.
 */
package com.pelnefen.mitten.protocol

class PhotoDeliveries {
    private val bySeq = HashMap<String, Long>()

    fun record(items: List<Pair<String, Long>>) {
        // After recording ("a",3) and ("a",5), acked(4) returns nothing and acked(5) returns ["a"]
        // and removes it.
        items.forEach { (id, seq) -> bySeq[id] = maxOf(bySeq[id] ?: 0L, seq) }
    }

    fun acked(upTo: Long): List<String> {
        val ids = bySeq.filterValues { it <= upTo }.keys.toList()
        ids.forEach(bySeq::remove)
        return ids
    }

    fun remove(id: String) { bySeq.remove(id) }
    fun clear() { bySeq.clear() }
    val size: Int get() = bySeq.size
}
