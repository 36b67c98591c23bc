/*
 * Caches app display names per package: label fills an entry once, remember never overwrites one,
 * and reload always replaces it.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * 应用显示名缓存。解析不到时返回包名最后一段。
 */
object AppLabels {
    private val cache = ConcurrentHashMap<String, String>()

    fun label(context: Context, pkg: String): String =
        cache.getOrPut(pkg) { read(context, pkg) }

    fun cached(pkg: String): String? = cache[pkg]

    fun remember(pkg: String, label: String) {
        cache.putIfAbsent(pkg, label)
    }

    fun reload(context: Context, pkg: String): String {
        val value = read(context, pkg)
        cache[pkg] = value
        return value
    }

    private fun read(context: Context, pkg: String): String {
        val pm = context.packageManager
        return runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrElse { pkg.substringAfterLast('.') }
    }
}
