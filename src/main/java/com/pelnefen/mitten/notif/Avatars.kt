/*
 * Gives notification avatars a short stable hash and turns that hash into base64 image data on
 * demand. hash records each image's source in the sources LRU. base64 later shrinks that source
 * with small, encodes it with encode and stores the string in the encoded LRU. Both maps use
 * access order, so even a get reorders them, and the code here reads or writes each one only under
 * its own lock. base64 returns data only for hashes made by hash whose source is still cached.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.max

/**
 * 通知会话头像。
 *
 * 按内容或来源算出短 hash；base64 按需惰性生成，缓存在内存里。
 */
object Avatars {

    /** 头像来源 LRU 的上限 */
    private const val MAX_BITMAPS = 200

    /** 已 base64 的缓存上限 */
    private const val MAX_ENCODED = 100

    /** 缩放后最长边的像素数，以及编码结果的字节预算 */
    private const val SIZE = 128
    /**
     * encode returns null when even JPEG quality 55 exceeds this budget.
     */
    private const val TARGET_BYTES = 48 * 1024

    /**
     * LRU：hash -> 头像来源。资源和 URI 图标只记住来源，需要时才解码。
     */
    private val sources = object : LinkedHashMap<String, Source>(16, 0.75f, true) {
        // With access order on, the least recently read or written entry is dropped once a 201st
        // entry is added.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Source>?) =
            size > MAX_BITMAPS
    }

    /**
     * Evicted independently of sources, so a cached string can outlive its source and a source can
     * sit unencoded.
     */
    private val encoded =
        object : LinkedHashMap<String, String>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) =
                size > MAX_ENCODED
        }

    /**
     * 资源和 URI 图标只记住来源，等取 base64 时再解码；其他图标立即解码并按像素算 hash。
     */
    fun hash(context: Context, icon: Icon?): String? {
        if (icon == null) return null
        return runCatching {
            when (icon.type) {
                // The same resPackage and resId from different notifications map to one hash
                // without decoding anything.
                Icon.TYPE_RESOURCE -> key("res:${icon.resPackage}:${icon.resId}").also {
                    remember(it) { Source.Lazy(icon) }
                }
                Icon.TYPE_URI, Icon.TYPE_URI_ADAPTIVE_BITMAP ->
                    key("uri:${icon.uri}").also { remember(it) { Source.Lazy(icon) } }
                else -> {
                    val d = icon.loadDrawable(context) ?: return@runCatching null
                    val bmp = small(d) ?: return@runCatching null
                    val buf = ByteBuffer.allocate(bmp.byteCount)
                    bmp.copyPixelsToBuffer(buf)
                    // Salting with WxH keeps apart two bitmaps whose pixel buffers match byte for
                    // byte but whose shapes differ.
                    key(buf.array(), "${bmp.width}x${bmp.height}").also {
                        remember(it) { Source.Pixels(bmp) }
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * 按 hash 惰性取图并编码。位图来源直接使用；资源和 URI 在这里读取并解码。
     */
    fun base64(context: Context, hash: String): String? {
        // Every failure below returns null without caching, so a later call tries the decode
        // again.
        synchronized(encoded) { encoded[hash] }?.let { return it }
        val source = synchronized(sources) { sources[hash] } ?: return null
        val bitmap = when (source) {
            is Source.Pixels -> source.bitmap
            is Source.Lazy -> runCatching {
                source.icon.loadDrawable(context)?.let(::small)
            }.getOrNull()
        } ?: return null
        val bytes = encode(bitmap) ?: return null
        val data = Base64.encodeToString(bytes, Base64.NO_WRAP)
        synchronized(encoded) { encoded[hash] = data }
        return data
    }

    private fun remember(hash: String, make: () -> Source) {
        synchronized(sources) {
            // The first source stored for a hash stays; later calls leave it unchanged and do not
            // call make.
            if (sources[hash] == null) sources[hash] = make()
        }
    }

    /** 等比缩到最长边 ≤128px。 */
    private fun small(d: Drawable): Bitmap? {
        // A BitmapDrawable already within 128px is returned as is, possibly the drawable's own
        // bitmap; larger ones scale down, e.g. 512x256 becomes 128x64.
        val src = (d as? BitmapDrawable)?.bitmap
        if (src != null) {
            // HARDWARE 位图没有 Java 侧像素，copyPixels 会抛；转一份可复制的
            val owned = if (src.config == Bitmap.Config.HARDWARE) {
                src.copy(Bitmap.Config.ARGB_8888, false) ?: return null
            } else {
                src
            }
            val s = max(owned.width, owned.height)
            if (s <= SIZE) return owned // 已经够小，直接用，不重复拷贝
            val scale = SIZE.toFloat() / s
            return Bitmap.createScaledBitmap(
                owned,
                max(1, (owned.width * scale).toInt()),
                max(1, (owned.height * scale).toInt()),
                true,
            )
        }
        // 宽高未知时用兜底尺寸
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: SIZE
        // Non-bitmap drawables are always rendered with a longest side of 128, so a 24x24 vector
        // scales up to 128x128.
        val h = d.intrinsicHeight.takeIf { it > 0 } ?: SIZE
        val scale = SIZE.toFloat() / max(w, h)
        val out = Bitmap.createBitmap(
            max(1, (w * scale).toInt()),
            max(1, (h * scale).toInt()),
            Bitmap.Config.ARGB_8888,
        )
        d.setBounds(0, 0, out.width, out.height)
        d.draw(Canvas(out))
        return out
    }

    /** 有透明通道时先试 PNG；超过预算或不透明时转 JPEG（透明图先铺白底） */
    private fun encode(bmp: Bitmap): ByteArray? {
        if (bmp.hasAlpha()) {
            val png = compress(bmp, Bitmap.CompressFormat.PNG, 100)
            if (png != null && png.size <= TARGET_BYTES) return png
        }
        val flat = if (bmp.hasAlpha()) {
            Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply {
                    // White replaces transparency because JPEG stores no alpha.
                    drawColor(0xFFFFFFFF.toInt())
                    drawBitmap(bmp, 0f, 0f, null)
                }
            }
        } else {
            bmp
        }
        // Qualities are tried from highest down and the first JPEG within budget is returned; null
        // means none fit or compression failed.
        for (q in intArrayOf(85, 70, 55)) {
            val jpg = compress(flat, Bitmap.CompressFormat.JPEG, q) ?: return null
            if (jpg.size <= TARGET_BYTES) return jpg
        }
        return null
    }

    private fun compress(bmp: Bitmap, fmt: Bitmap.CompressFormat, quality: Int): ByteArray? =
        ByteArrayOutputStream().use {
            if (bmp.compress(fmt, quality, it)) it.toByteArray() else null
        }

    /** SHA-256（salt 在内容之前参与摘要），取前 8 字节的十六进制 */
    private fun key(bytes: ByteArray, salt: String): String {
        val d = MessageDigest.getInstance("SHA-256")
        d.update(salt.toByteArray())
        d.update(bytes)
        // Keeps 8 of the 32 digest bytes, giving a 16-character lowercase hex string.
        return d.digest().take(8).joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Text keys are hashed with no salt prefix.
     */
    private fun key(text: String) = key(text.toByteArray(), "")

    /**
     * Pixels holds the shrunk bitmap made in hash; Lazy holds the Icon that base64 loads later.
     */
    private sealed interface Source {
        class Pixels(val bitmap: Bitmap) : Source
        class Lazy(val icon: Icon) : Source
    }
}
