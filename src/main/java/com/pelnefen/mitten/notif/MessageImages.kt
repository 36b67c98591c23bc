/*
 * Turns images attached to notification messages into small base64 JPEG strings that travel inside
 * the posted body. fill walks the messages from last to first and asks small for each image not
 * yet in the caller's sent set. Each result goes into that message's image while a shared
 * character budget lasts. small decodes a content URI through decode, or a bundle bitmap through
 * pictureOf, and caches the outcome per key, with failures stored as "". jpeg lowers quality and
 * then halves resolution until the bytes fit. sniff and kindOf only log the source format from its
 * first bytes.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.NotifHash
import com.pelnefen.mitten.protocol.NotifPosted
import com.pelnefen.mitten.protocol.PostedMessage
import com.pelnefen.mitten.protocol.RecentCache
import java.io.ByteArrayOutputStream
import kotlin.math.max

// 메시지에 달린 이미지(URI 또는 extras 사진)를 작게 줄인 JPEG로 만들어 base64로 싣는다.
object MessageImages {
    /**
     * Used both as the decode-time bound in decode and as the starting side length in jpeg.
     */
    private const val MAX_SIDE = 720
    // 이미지 하나의 JPEG 바이트 상한.
    const val MAX_BYTES = 200 * 1024
    // 한 알림에 싣는 base64 문자열 총량 상한 — 넘치면 그 이미지는 붙이지 않는다.
    const val ENVELOPE_BUDGET = 614400
    /**
     * Keys are the guard keys fill builds, and values are base64 text or "" for a failed attempt;
     * get and put are both given System.currentTimeMillis.
     */
    private val cache = RecentCache<String>(12, 60 * 60_000L)

    // 메시지를 뒤에서부터 훑으며 작은 이미지를 채운다. 이미 보낸 이미지(sent)는 건너뛰고,
    // 새로 붙인 것은 sent에 더한다.
    fun fill(
        context: Context,
        body: NotifPosted,
        picture: Bundle?,
        sent: MutableSet<String>,
    ): NotifPosted {
        val msgs = body.messages ?: return body
        val filled = msgs.toMutableList()
        // Counts base64 characters, not JPEG bytes: 614400 characters decode to about 460800
        // bytes.
        var left = ENVELOPE_BUDGET
        var n = 0
        // Walking backwards gives the last messages first claim on the budget.
        for (i in msgs.indices.reversed()) {
            val m = msgs[i]
            val uri = m.imageUri ?: continue
            // extras 사진은 고정 태그라, 알림 키와 메시지 시각으로 구별되는 키를 쓴다.
            val guardKey =
                if (uri == "mitten:extra-picture") "picture|${body.key}|${m.time}" else uri

            if (guardKey in sent) continue

            // 처음 보는 URI만 선두 바이트를 읽어 형식을 로그로 남긴다.
            if (!known(guardKey) && uri != "mitten:extra-picture") {
                // Because small caches every key it tries, each new URI is sniffed at most once
                // while its cache entry lives.
                sniff(context, Uri.parse(uri), body.key, m.text?.contains("이모티콘") == true)
            }
            // A null here, from a cached failure or a decode or compress failure, leaves the
            // message unchanged.
            val img = small(context, guardKey, uri, picture, body.key) ?: continue
            // This is continue, not break, so a smaller image earlier in the list can still fit:
            // with 100000 left, a 150000 string is skipped and a 40000 one after it is added.
            if (img.length > left) continue       // 예산을 넘으면 붙이지 않는다 — 메시지는 그대로
            left -= img.length
            // A key enters sent only once its image is attached, so an image skipped for size is
            // retried on a later call from cache.
            sent.add(guardKey)
            filled[i] = m.copy(image = img)
            // The original uri is passed here, since m still holds it and not the base64 text.
            FullImages.prefetch(context, body.key, m.time, uri, picture)
            n++
        }
        // Characters times 3/4 estimates the JPEG bytes, e.g. 400000 characters gives 300000.
        if (n > 0) LinkLog.i("IMG 채움 k=${NotifHash.k(body.key)} n=$n bytes=${(ENVELOPE_BUDGET - left) * 3 / 4}")
        return body.copy(messages = filled)
    }

    // 이미지 원본의 형식·MIME·크기만 로그로 남긴다. 디코드하지 않고 선두 바이트만 읽는다.
    private fun sniff(context: Context, uri: Uri, key: String, emoticon: Boolean) {
        try {
            // Thirty-two bytes cover everything kindOf inspects, the furthest being byte 20.
            val head = ByteArray(32)
            var read = 0
            context.contentResolver.openInputStream(uri)?.use { stream ->
                while (read < head.size) {
                    val n = stream.read(head, read, head.size - read)
                    if (n < 0) break
                    read += n
                }
            }
            val size = runCatching {
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            }.getOrNull()
            // A negative length means the provider did not report one.
            val sizeStr = if (size != null && size >= 0) size.toString() else "-"
            val format = kindOf(head, read)
            val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull() ?: "-"
            LinkLog.i(
                "IMG 꼴 k=${NotifHash.k(key)} ${if (emoticon) "이모티콘" else "사진"}" +
                    " 종류=$format mime=$mime bytes=$sizeStr",
            )
        } catch (e: Throwable) {
            // Any failure is only logged, so sniffing can never stop fill.
            LinkLog.i("IMG 꼴 못 읽음 k=${NotifHash.k(key)} ${e.javaClass.simpleName}")
        }
    }

    // 읽은 바이트가 충분할 때만 해당 구간을 ASCII로 돌려준다.
    private fun asciiOf(head: ByteArray, read: Int, offset: Int, length: Int): String =
        if (read >= offset + length) String(head, offset, length, Charsets.US_ASCII) else ""

    // 선두 바이트만으로 형식을 가린다. WebP는 VP8X 확장 플래그의 애니메이션 비트(0x02)도 본다.
    private fun kindOf(head: ByteArray, read: Int): String = when {
        asciiOf(head, read, 0, 4) == "GIF8" -> "gif"
        asciiOf(head, read, 0, 4) == "RIFF" && asciiOf(head, read, 8, 4) == "WEBP" -> {
            // Byte 20 is the first flags byte after the 12-byte RIFF header and the 8-byte VP8X
            // chunk header; read > 20 ensures it was actually read.
            if (asciiOf(head, read, 12, 4) == "VP8X" && read > 20 && (head[20].toInt() and 0x02) != 0) {
                "webp-움직임"
            } else {
                "webp"
            }
        }
        // This is the PNG signature byte 0x89 followed by "PNG".
        read >= 4 && head[0] == 0x89.toByte() && asciiOf(head, read, 1, 3) == "PNG" -> "png"
        // This is the JPEG start-of-image marker FF D8.
        read >= 2 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> "jpeg"
        else -> "?"
    }

    // 이 키로 이미 만들어 본 적(실패 포함)이 있는지 캐시에서 확인한다.
    fun known(uri: String): Boolean = cache.get(uri, System.currentTimeMillis()) != null

    // 이미지를 작게 줄여 base64로 돌려준다(못 얻으면 null). id는 캐시 키, uri는 실제로 읽을 원본이다 —
    // extras 사진이면 uri가 "mitten:extra-picture"이고 picture 번들에서 비트맵을 꺼낸다.
    fun small(context: Context, id: String, uri: String, picture: Bundle?, key: String): String? {
        val now = System.currentTimeMillis()
        // A cached "" short-circuits to null without trying the decode again.
        cache.get(id, now)?.let { return it.ifEmpty { null } }

        val bmp: Bitmap? = try {
            if (uri != "mitten:extra-picture") {
                decode(context, Uri.parse(uri))
            } else {
                picture?.let { pictureOf(context, it) }
            }
        } catch (e: Exception) {
            LinkLog.i("IMG 못 엶 k=${NotifHash.k(key)} ${e.javaClass.simpleName}")
            null
        }

        // 못 만든 경우도 ""로 캐싱해 다시 시도하지 않는다.
        val result = bmp?.let { compress(it) }?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        cache.put(id, result ?: "", System.currentTimeMillis())
        return result
    }

    // 소프트웨어 비트맵으로 디코드하되, 긴 변이 maxSide를 넘으면 디코드 단계에서 줄인다.
    fun decode(context: Context, uri: Uri, maxSide: Int = MAX_SIDE): Bitmap {
        val src = ImageDecoder.createSource(context.contentResolver, uri)
        return ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // For example, 4000x3000 gives ratio 0.18 and a 720x540 target; maxOf(1, …) keeps very
            // thin images from collapsing to zero.
            val long = max(info.size.width, info.size.height)
            if (long > maxSide) {
                val ratio = maxSide.toFloat() / long
                decoder.setTargetSize(
                    maxOf(1, (info.size.width * ratio).toInt()),
                    maxOf(1, (info.size.height * ratio).toInt()),
                )
            }
        }
    }

    fun picture(context: Context, extras: Bundle): Bitmap? = pictureOf(context, extras)

    private fun pictureOf(context: Context, picture: Bundle): Bitmap? {
        // Pictures posted as an Icon are tried next, and only a BitmapDrawable yields a bitmap.
        picture.getParcelable("android.picture", Bitmap::class.java)?.let { return it }  // API33+
        picture.getParcelable("android.pictureIcon", Icon::class.java)?.loadDrawable(context)
            ?.let { return (it as? BitmapDrawable)?.bitmap }
        return null
    }

    private fun compress(src: Bitmap): ByteArray? = jpeg(src, MAX_SIDE, MAX_BYTES)

    // 긴 변을 maxSide로 줄이고 JPEG로 눌러, maxBytes 안에 든 바이트를 돌려준다.
    fun jpeg(src: Bitmap, maxSide: Int, maxBytes: Int): ByteArray? {
        // HARDWARE bitmaps are first copied to an ARGB_8888 bitmap; if the copy fails, the result
        // is null.
        val argb = if (src.config == Bitmap.Config.HARDWARE) {
            src.copy(Bitmap.Config.ARGB_8888, false) ?: return null
        } else src
        var bmp = scaled(argb, maxSide)
        // For example, starting at 720, each round tries qualities 80, 65 and 50, then halves the
        // size to 360 and then 180; after the third round it gives up without trying 90.
        repeat(3) {                                   // 품질↓ → 그래도 크면 해상도↓
            for (q in intArrayOf(80, 65, 50)) {
                val out = ByteArrayOutputStream()
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, q, out)) return null
                if (out.size() <= maxBytes) return out.toByteArray()
            }
            bmp = scaled(bmp, max(bmp.width, bmp.height) / 2)
        }
        return null
    }

    private fun scaled(src: Bitmap, maxSide: Int): Bitmap {
        val long = max(src.width, src.height)
        // A halved side of 0 leaves the bitmap unchanged, and so does one already within bounds.
        if (long <= maxSide || maxSide <= 0) return src
        val ratio = maxSide.toFloat() / long
        return Bitmap.createScaledBitmap(
            src,
            maxOf(1, (src.width * ratio).toInt()),
            maxOf(1, (src.height * ratio).toInt()),
            true,
        )
    }

}
