package com.pelnefen.mitten.protocol

/**
 * 发送窗口的插队逻辑（纯函数）：紧急且非 seq 的 slot 可排到正常 slot 之前，
 * 但不越过同一目的地上已在排队的 slot。
 */
object SendLane {

    /**
     * @param key 目的地键；可为 null
     * @param urgent 是否紧急
     * @param seq 是否为带 seq 的帧（不可插队）
     */
    data class Slot(val key: String?, val urgent: Boolean, val seq: Boolean)

    /**
     * 插队扫描：收集非 seq 的紧急 slot，直到碰到第一个非 seq 非紧急 slot。
     * 被跳过的 slot 的目的地记为"占位"，其后同目的地的 slot 不再插队，以免
     * 打乱流内顺序。返回要移到队首的原始下标（升序）；空 = 无需插队。
     */
    fun overtakers(headKey: String?, waiting: List<Slot>): List<Int> {
        val occupied = HashSet<String?>()
        if (headKey != null) occupied.add(headKey)
        val out = ArrayList<Int>()
        for ((i, s) in waiting.withIndex()) {
            if (s.urgent && !s.seq && (s.key == null || s.key !in occupied)) {
                out.add(i)
            } else if (s.urgent || s.seq) {
                if (s.key != null) occupied.add(s.key)   // 该目的地此后不可插队
            } else {
                break   // 非 seq 非紧急：扫描到此为止
            }
        }
        return out
    }
}
