package com.pelnefen.mitten.protocol

import java.util.concurrent.ConcurrentHashMap

/** 已发送 seq 登记簿：只有登记过的 seq 才会被 ack 确认。 */
class SentSeqs {
    private val seqs = ConcurrentHashMap.newKeySet<Long>()

    /** 登记已发送的 seq。 */
    fun sent(s: Collection<Long>) { seqs.addAll(s) }

    /** 处置一个累计 ack：返回并移出 ≤upTo 的已发 seq；
     *  未发过的绝不返回。 */
    fun acked(upTo: Long): Set<Long> {
        val hit = seqs.filterTo(HashSet()) { it <= upTo }
        seqs.removeAll(hit)
        return hit
    }
}
