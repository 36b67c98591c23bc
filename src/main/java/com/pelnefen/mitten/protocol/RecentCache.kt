/*
 * Holds string-keyed values stamped with a caller-supplied time. Every put and get first drops
 * entries older than ttlMs. It then removes least recently accessed keys until at most max remain.
 */
package com.pelnefen.mitten.protocol

// 线程安全的最近项缓存：超过 TTL 的项被淘汰，超过 max 时按访问顺序淘汰最旧的项；每次存取时清理。
class RecentCache<V>(
    private val max: Int = 50,
    private val ttlMs: Long = 43_200_000L, // 12h
) {
    private class Entry<V>(val value: V, val at: Long)

    private val map = LinkedHashMap<String, Entry<V>>(16, 0.75f, true)

    @Synchronized
    fun put(key: String, value: V, now: Long) {
        map.remove(key) // re-insert 到尾部，配合 accessOrder 近 LRU
        map[key] = Entry(value, now)
        prune(now)
    }

    @Synchronized
    fun get(key: String, now: Long): V? {
        prune(now)
        return map[key]?.value
    }

    val size: Int
        @Synchronized get() = map.size

    private fun prune(now: Long) {
        map.entries.removeAll { now - it.value.at > ttlMs }
        // With access order, the first key is the one touched least recently.
        while (map.size > max) map.remove(map.keys.first())
    }
}
