/*
 * Turns an installed app's icon into a base64 PNG string, cached per package with no eviction.
 * base64 renders through png at 96px, drops to 64px when that exceeds 20 KB, and caches only
 * successes, so an unknown package returns null and is looked up again on every call.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import com.pelnefen.mitten.protocol.AppIcon
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * 应用图标的 PNG（base64）缓存。优先 96px；若超 20KB 则改用 64px。
 */
object AppIcons {
    private val cache = ConcurrentHashMap<String, String>()

    fun base64(context: Context, pkg: String): String? {
        cache[pkg]?.let { return it }
        return runCatching {
            val drawable = context.packageManager.getApplicationIcon(pkg)
            // The 64px result is kept even if it still exceeds 20 KB.
            val bytes = png(drawable, AppIcon.SIZE).takeIf { it.size <= AppIcon.MAX_BYTES }
                ?: png(drawable, AppIcon.SMALL_SIZE)
            Base64.encodeToString(bytes, Base64.NO_WRAP).also { cache[pkg] = it }
        }.getOrNull()
    }

    private fun png(drawable: Drawable, size: Int): ByteArray {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        if (drawable is AdaptiveIconDrawable) {
            // 自适应图标各层按 72 份中四周各外扩 18 份绘制，超出画布的边缘被裁掉
            val inset = size * 18 / 72
            listOfNotNull(drawable.background, drawable.foreground).forEach {
                it.setBounds(-inset, -inset, size + inset, size + inset)
                it.draw(canvas)
            }
        } else {
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
        }
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            bmp.recycle()
            out.toByteArray()
        }
    }
}
