/*
 * Answers image requests for posted notifications over the control link, and encodes large images
 * ahead of time so a later request can be answered at once. All work runs on one worker thread, so
 * prefetch and get jobs finish in the order they were queued and only that thread touches the
 * cache. A request is answered in one of two ways: first from a stored copy (backlog for
 * thumbnails, prefetch cache for large images), and otherwise by looking up the live notification,
 * picking an image URI from its messages or picture extras, and encoding it to base64. Every
 * request whose body parses gets a reply carrying either the image or the code "gone" or
 * "unreadable".
 */
package com.pelnefen.mitten.notif

import android.app.Notification
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.link.Listener
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.ForeignUri
import com.pelnefen.mitten.protocol.ImageFull
import com.pelnefen.mitten.protocol.NotifHash
import com.pelnefen.mitten.protocol.NotifImageFull
import com.pelnefen.mitten.protocol.NotifImageGet
import com.pelnefen.mitten.protocol.NotifMessage
import com.pelnefen.mitten.protocol.RecentCache
import java.util.concurrent.Executors

/**
 * 알림 속 그림을 요청받을 때 실어 보낸다. notif.image.get → notif.image.full.
 * 무거운 일이라 스레드를 따로 두고, 미리 만든 큰 그림은 잠깐 보관한다.
 */
object FullImages {

    /**
     * With a single thread, a prefetch queued before a get finishes first, so that get can find
     * its result in the cache. The daemon flag means this thread does not keep the JVM alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "full-images").apply { isDaemon = true }
    }
    // prefetch 가 미리 만들어 둔 큰 그림(base64)을 key|time 으로 보관한다 — 이어 오는
    // notif.image.get 이 바로 꺼낸다.
    private val ready = RecentCache<String>(max = 6, ttlMs = 30 * 60 * 1000L)

    /**
     * Example: key "a" and time 5 give "a|5", so images from the same notification at different
     * times get separate cache entries.
     */
    private fun id(key: String, time: Long) = "$key|$time"

    /**
     * 알림의 큰 그림을 미리 인코딩해 캐시에 넣는다. 이미 있으면 건너뛰고, 실패하면 그냥 둔다.
     */
    fun prefetch(context: Context, key: String, time: Long, uri: String, picture: Bundle?) {
        val app = context.applicationContext
        worker.execute {
            // Because jobs run one at a time, a second prefetch for the same id sees the first
            // one's result and does not encode again.
            if (ready.get(id(key, time), System.currentTimeMillis()) != null) return@execute
            // A failed or null encoding leaves the cache unchanged, and a later get falls back to
            // the live lookup.
            val b64 = runCatching { encode(app, key, uri, picture) }.getOrNull() ?: return@execute
            ready.put(id(key, time), b64, System.currentTimeMillis())
        }
    }

    /**
     * notif.image.get 요청에 full 로 답한다. load 가 예외를 던져도 unreadable 로 감싸
     * 요청자에겐 항상 회신한다.
     */
    fun get(context: Context, control: Control, m: Envelope) {
        val app = context.applicationContext
        worker.execute {
            // If the body cannot be parsed, there is no key to reply with, so the job ends without
            // sending anything.
            val req = runCatching { m.body(NotifImageGet.serializer()) }.getOrNull() ?: return@execute
            val k = NotifHash.k(req.key)
            val kind = if (req.thumb) "IMG 작게" else "IMG 크게"
            val full = runCatching { load(app, req) }.getOrElse {
                LinkLog.i("$kind 예외 k=$k ${it.javaClass.simpleName}")
                NotifImageFull(req.key, req.time, null, code = "unreadable")
            }
            // Base64 carries 3 bytes in every 4 characters, so 1000 characters are logged as 750
            // bytes; padding is ignored.
            LinkLog.i("$kind k=$k ${full.code ?: "bytes=${(full.image?.length ?: 0) * 3 / 4}"}")
            // A send failure is swallowed, so the worker thread keeps running for later jobs.
            runCatching {
                control.send("notif.image.full", NotifImageFull.serializer(), full, re = m.id)
            }
        }
    }

    /** 실제 full 본 구성. 작게는 보관본, 크게는 prefetch 캐시를 먼저 보고, 없으면 살아 있는 알림을
     *  다시 조회해 원본 URI 를 풀어 base64 로 돌려준다. 못 찾으면 gone. */
    private fun load(context: Context, req: NotifImageGet): NotifImageFull {
        // Thumbnails only consult the backlog store, and large images only consult the prefetch
        // cache.
        if (req.thumb) {
            BacklogImages.take(context, req.key, req.time)?.let {
                LinkLog.i("IMG 작게 보관한 것 k=${NotifHash.k(req.key)}")
                return NotifImageFull(req.key, req.time, it)
            }
        } else {
            ready.get(id(req.key, req.time), System.currentTimeMillis())?.let {
                LinkLog.i("IMG 크게 미리 만든 것 k=${NotifHash.k(req.key)}")
                return NotifImageFull(req.key, req.time, it)
            }
        }
        // This same "gone" reply is returned when there is no listener, no active notification
        // with that key, or no image to pick.
        val skipped = NotifImageFull(req.key, req.time, null, code = "gone")
        val listener = Listener.current() ?: return skipped
        val sbn = runCatching { listener.getActiveNotifications(arrayOf(req.key)) }
            .getOrNull()?.firstOrNull() ?: run {
            LinkLog.i("IMG ${if (req.thumb) "작게" else "크게"} 없음 k=${NotifHash.k(req.key)} 까닭=알림없음")
            return skipped
        }
        val extras = sbn.notification.extras
        // Messages stay in the list even when their URI is rejected, with imageUri set to null, so
        // their timestamps still reach ImageFull.pick.
        val msgs = Notification.MessagingStyle.Message.getMessagesFromBundleArray(
            extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java)
        ).map { m ->
            val u = m.dataUri?.takeIf {
                m.dataMimeType?.startsWith("image/") == true && ForeignUri.allowed(it.scheme, it.authority, context.packageName)
            }
            NotifMessage(null, null, m.timestamp, imageUri = u?.toString())
        }
        val hasPicture = extras.containsKey(Notification.EXTRA_PICTURE) || extras.containsKey(Notification.EXTRA_PICTURE_ICON)
        val uri = ImageFull.pick(msgs, hasPicture, req.time) ?: run {
            LinkLog.i("IMG ${if (req.thumb) "작게" else "크게"} 없음 k=${NotifHash.k(req.key)} 까닭=메시지없음 메시지=${msgs.size} 사진=${msgs.count { it.imageUri != null }}")
            return skipped
        }
        // 작게: extra-picture 면 "picture|key|time" 을 첫 인자로 넘긴다.
        // 크게: 긴 변 2048px 디코드 후 JPEG 로 인코딩한다.
        val b64 = if (req.thumb) {
            // For the picture extra, a thumbnail gets "picture|key|time" as its first argument;
            // for any other image it gets the URI itself.
            MessageImages.small(context, if (uri == "mitten:extra-picture") "picture|${req.key}|${req.time}" else uri, uri, extras, req.key)
        } else encode(context, req.key, uri, extras)
        if (b64 == null) return NotifImageFull(req.key, req.time, null, code = "unreadable")
        return NotifImageFull(req.key, req.time, b64)
    }

    /** 큰 그림 경로 공통 인코딩 — 프리페치와 요청 회신이 같은 경로를 쓴다. 긴 변 2048px 디코드
     *  후 JPEG 로 줄인다. 못 만들면 null. */
    private fun encode(context: Context, key: String, uri: String, extras: Bundle?): String? {
        // The "mitten:extra-picture" URI reads the bitmap from the notification extras, and null
        // extras give null. Any other URI is decoded with its long side at 2048.
        val bmp = try {
            when (uri) {
                "mitten:extra-picture" -> extras?.let { MessageImages.picture(context, it) }
                else -> MessageImages.decode(context, Uri.parse(uri), ImageFull.MAX_SIDE)
            }
        } catch (e: Exception) {
            // 디코드 예외는 종류만 남기고 null 로 넘긴다.
            LinkLog.i("IMG 크게 못 연 k=${NotifHash.k(key)} ${e.javaClass.simpleName}")
            null
        } ?: return null
        val jpg = MessageImages.jpeg(bmp, ImageFull.MAX_SIDE, ImageFull.MAX_BYTES) ?: return null
        // 인코딩된 JPEG 의 크기만 읽어 로그에 남긴다.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpg, 0, jpg.size, options)
        LinkLog.i("IMG 크게 크기 k=${NotifHash.k(key)} ${options.outWidth}x${options.outHeight} 원래=${bmp.width}x${bmp.height}")
        // NO_WRAP keeps the base64 text on one line, with no line breaks.
        return Base64.encodeToString(jpg, Base64.NO_WRAP)
    }
}
