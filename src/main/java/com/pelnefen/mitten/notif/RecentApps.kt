/*
 * Keeps per-package timestamps in a lazily loaded in-memory map; note writes the whole map back as
 * a comma-separated "package:time" string after each accepted update. Both public methods
 * synchronize on the object, so they share the one map.
 */
package com.pelnefen.mitten.notif

import android.content.Context

/**
 * Per-app last-noted timestamps, coalesced: a package is updated at most once per 10 minutes.
 * Kept within [MAX] entries (oldest dropped); persisted whole on mutation, it is tiny.
 */
object RecentApps {
    private const val PREFS = "notif"
    private const val KEY = "recent"
    private const val MAX = 30
    private const val WRITE_MS = 10 * 60_000L

    private var map: LinkedHashMap<String, Long>? = null

    @Synchronized
    fun all(context: Context): Map<String, Long> = load(context).toMap()

    @Synchronized
    fun note(context: Context, pkg: String, now: Long) {
        val m = load(context)
        val prev = m[pkg]
        // A repeat within 10 minutes is dropped: with prev 1_000 and now 500_000 the 499_000 ms
        // gap is under 600_000, so nothing changes or is saved.
        if (prev != null && now - prev < WRITE_MS) return
        m[pkg] = now
        if (m.size > MAX) m.entries.sortedBy { it.value }.take(m.size - MAX).forEach { m.remove(it.key) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, m.entries.joinToString(",") { (p, t) -> "$p:$t" })
            .apply()
    }

    private fun load(context: Context): LinkedHashMap<String, Long> {
        map?.let { return it }
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        val m = raw.split(",").mapNotNull { entry ->
            val i = entry.lastIndexOf(':')
            // Splitting on the last colon; entries with no colon, an empty package part or a
            // non-numeric time are skipped.
            if (i <= 0) return@mapNotNull null
            val t = entry.substring(i + 1).toLongOrNull() ?: return@mapNotNull null
            entry.substring(0, i) to t
        }.toMap(LinkedHashMap())
        map = m
        return m
    }
}
