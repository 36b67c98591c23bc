/*
 * Carries the clipboard between this device and the Mac over the control session. Text travels as
 * clip.set both ways; images go out as clip offers through FileBridge and come back as files under
 * clipDir, which are put on the clipboard through the FileProvider on @xml/clip_paths. It keeps
 * what it last wrote to the clipboard (and when), so ClipAuto and ClipSendActivity do not send the
 * Mac's own copy back. Results reach the caller on the main thread.
 */
package com.pelnefen.mitten.clip

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.widget.Toast
import androidx.core.content.FileProvider
import com.pelnefen.mitten.files.FileBridge
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.Capability
import com.pelnefen.mitten.protocol.ClipAutoRules
import com.pelnefen.mitten.protocol.ClipImageRules
import com.pelnefen.mitten.protocol.ClipRules
import com.pelnefen.mitten.protocol.ClipSet
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.FileRules
import java.io.File
import kotlin.concurrent.thread

/** 클립보드 링크. 글은 clip.set 으로 주고받고, 그림은 FileBridge 의 그림 클립으로 오간다. */
object ClipLink {
    /** 보내기 결과. toast 가 사람이 읽을 말로 바꾼다. */
    enum class Result { SENT, EMPTY, TOO_LARGE, NOT_CONNECTED, MAC_OLD, FAILED }

    /** 받은 그림을 내주는 FileProvider(@xml/clip_paths) */
    private const val AUTHORITY_SUFFIX = ".fileprovider"
    private const val LABEL = "Mitten"

    /** null 이면 끊김. */
    @Volatile private var control: Control? = null
    @Volatile private var caps: Set<String> = emptySet()

    /** 우리 앱이 마지막으로 클립보드에 쓴 시각(ms). ClipAuto 가 제 쓰기를 거르는 데 쓴다. */
    @Volatile var lastWriteAt = 0L
        private set
    /** 맥에서 와서 클립보드에 둔 것 — 글이면 그 글, 그림이면 sameCopyKey. */
    @Volatile private var fromMac: String? = null
    /** 자동 보내기가 마지막으로 보낸 복사(같은 복사 거르기). */
    @Volatile internal var lastAuto: ClipAutoRules.Sent? = null

    private val main = Handler(Looper.getMainLooper())

    /** 맥이 클립보드 동기화를 아는지. */
    fun macAccepts(caps: Collection<String>): Boolean = Capability.CLIP in caps

    fun attach(ctx: Context, control: Control, caps: List<String>) {
        this.control = control
        this.caps = caps.toSet()
        // 맥이 그림을 받을 수 있을 때만 스크린샷 감시를 켠다.
        if (imageReady()) ScreenshotWatch.start(ctx)
    }

    fun detach(ctx: Context) {
        control = null
        caps = emptySet()
        ScreenshotWatch.stop()
    }

    /** 지금 맥에 글을 보낼 수 있나. */
    fun ready(): Boolean = control != null && macAccepts(caps)

    /** 지금 맥에 그림을 보낼 수 있나 — 그림은 파일 전송으로 가므로 file 도 있어야 한다. */
    fun imageReady(): Boolean = ready() && Capability.CLIP_IMAGE in caps && "file" in caps

    /** 받은 그림이 머무는 곳(cacheDir/clip). @xml/clip_paths 의 cache-path 와 같아야 한다. */
    fun clipDir(ctx: Context): File = File(ctx.cacheDir, "clip")

    /** 다 받은 그림 파일의 이름: part-<id>.<ext> → clipboard.<ext> */
    fun receivedName(name: String): String = "clipboard." + name.substringAfterLast('.', "png")

    /** 맥의 clip.set → 폰 클립보드. */
    fun received(ctx: Context, m: Envelope) {
        val set = m.body(ClipSet.serializer())
        val clip = ClipData.newPlainText(LABEL, set.text)
        if (set.sensitive == true) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        write(ctx, clip, set.text)
        LinkLog.i("CLIP 맥에서 받음 len=${set.text.length} origin=${set.origin ?: "-"}")
    }

    /** 맥에서 받은 그림을 폰 클립보드에 올린다. */
    fun receivedImage(ctx: Context, file: File, origin: String?) {
        runCatching {
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + AUTHORITY_SUFFIX, file)
            write(ctx, ClipData.newUri(ctx.contentResolver, LABEL, uri), ClipImageRules.sameCopyKey(uri.toString()))
            LinkLog.i("CLIP 그림 클립보드에 올림 size=${file.length()} origin=${origin ?: "-"}")
        }.onFailure { LinkLog.i("CLIP 그림 올리기 실패 ${it.javaClass.simpleName}: ${it.message}") }
    }

    private fun write(ctx: Context, clip: ClipData, key: String) {
        // 쓰기 전에 적어 둔다: 쓰는 순간 복사 신호가 올 수 있다.
        lastWriteAt = System.currentTimeMillis()
        fromMac = key
        ctx.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
    }

    /** 글(또는 그림 키)이 맥에서 온 것인가. */
    internal fun isFromMac(key: String?): Boolean = key != null && key == fromMac

    /** 글을 맥 클립보드로 보낸다. 결과는 메인 스레드에서 [onResult] 로. */
    fun send(text: CharSequence, origin: String, onResult: (Result) -> Unit) {
        val s = text.toString()
        val c = control
        val early = when {
            s.isEmpty() -> Result.EMPTY
            ClipRules.check(s) == ClipRules.Skip.TOO_LARGE -> Result.TOO_LARGE
            c == null -> Result.NOT_CONNECTED
            !macAccepts(caps) -> Result.MAC_OLD
            else -> null
        }
        if (early != null || c == null) {
            LinkLog.i("CLIP 못 보냄 $early origin=$origin")
            post(onResult, early ?: Result.NOT_CONNECTED)
            return
        }
        // 제어 세션 쓰기는 네트워크다 — 부른 쪽(대개 메인 스레드) 밖에서.
        thread(name = "clip-out") {
            val r = runCatching { c.send("clip.set", ClipSet.serializer(), ClipSet(s, origin)) }
                .fold({ Result.SENT }, { Result.FAILED })
            LinkLog.i("CLIP 보냄 len=${s.length} origin=$origin $r")
            post(onResult, r)
        }
    }

    /** 그림(다른 앱의 URI)을 맥 클립보드로 보낸다. FileBridge 의 그림 줄을 탄다. */
    internal fun sendImage(ctx: Context, uri: Uri, mime: String, origin: String, onResult: (Result) -> Unit) {
        val app = ctx.applicationContext
        val early = when {
            control == null -> Result.NOT_CONNECTED
            !imageReady() -> Result.MAC_OLD
            else -> null
        }
        if (early != null) { post(onResult, early); return }
        val pfd = runCatching { app.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()
        if (pfd == null || pfd.statSize <= 0) {
            runCatching { pfd?.close() }
            LinkLog.i("CLIP 그림 열기 실패")
            post(onResult, Result.FAILED)
            return
        }
        FileBridge.enqueueClip(app, FileBridge.Outgoing(
            FileRules.newTransferId(), ClipImageRules.fileName(mime), pfd.statSize, mime, pfd,
            clipOrigin = origin,
            onDone = { code ->
                post(onResult, when (code) {
                    null -> Result.SENT
                    FileBridge.NOT_CONNECTED -> Result.NOT_CONNECTED
                    FileBridge.MAC_OLD -> Result.MAC_OLD
                    "too_large" -> Result.TOO_LARGE
                    else -> Result.FAILED
                })
            },
        ))
    }

    private fun post(onResult: (Result) -> Unit, r: Result) {
        main.post { onResult(r) }
    }

    fun toast(ctx: Context, result: Result) {
        val msg = when (result) {
            Result.SENT -> "맥 클립보드로 보냈어요"
            Result.EMPTY -> "클립보드가 비어 있어요"
            Result.TOO_LARGE -> "너무 커서 보낼 수 없어요"
            Result.NOT_CONNECTED -> "맥과 연결돼 있지 않아요"
            Result.MAC_OLD -> "맥 Mitten 을 업데이트하면 보낼 수 있어요"
            Result.FAILED -> "보내지 못했어요"
        }
        Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
