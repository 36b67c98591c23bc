/*
 * Sends files shared from other apps to the paired Mac. A text-only share goes through ClipLink
 * instead. onCreate rejects cases that cannot be sent on the main thread. A background thread then
 * cleans old temporary copies, opens each shared URI into an Opened, and shows one toast before
 * the screen closes. After that it prepares each item and queues it with FileBridge. prepare
 * writes copies into the cache's "outgoing" directory, and cleanTemp deletes old files from the
 * same directory.
 */
package com.pelnefen.mitten.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.pelnefen.mitten.clip.ClipLink
import com.pelnefen.mitten.link.ConnectionService
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.protocol.FileRules
import com.pelnefen.mitten.protocol.ForeignUri
import java.io.File
import kotlin.concurrent.thread

// 다른 앱이 공유한 "파일"을 맥으로 보낸다(텍스트는 기존 클립 링크로). 결과는 토스트로만 알린다.
class ShareActivity : Activity() {
    /**
     * Holds the metadata and an open read descriptor for one shared URI. The descriptor ends up in
     * an Outgoing, or it is closed by the copy or by onCreate.
     */
    private class Opened(
        val name: String,
        val size: Long,
        val mime: String,
        val pfd: ParcelFileDescriptor,
    ) {
        fun prepare(cache: File): FileBridge.Outgoing? {
            val id = FileRules.newTransferId()
            // When the provider gives a real descriptor size, the descriptor is passed straight
            // through. A pipe-style descriptor reports a negative statSize, so its content is
            // copied first to learn its length.
            if (pfd.statSize >= 0 && size >= 0) {
                return FileBridge.Outgoing(id, name, size, mime, pfd)
            }
            val dir = File(cache, "outgoing").apply { mkdirs() }
            val file = File(dir, id)
            try {
                // AutoCloseInputStream closes the original descriptor when the copy ends. The
                // Outgoing then reads from a fresh read-only descriptor on the copy, which is
                // named by the transfer id.
                ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
                    file.outputStream().use { output -> input.copyTo(output, 256 * 1024) }
                }
                // The size was unknown before copying, so the 2 GB limit that onCreate checks is
                // checked here on the copied file.
                if (file.length() > FileRules.MAX_BYTES) {
                    file.delete()
                    return null
                }
                return FileBridge.Outgoing(
                    id,
                    name,
                    file.length(),
                    mime,
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    file,
                )
            } catch (e: Exception) {
                // If the copy fails, the partial file is removed and the item is left out of the
                // queue.
                LinkLog.i("FILE 공유 파일 복사 실패 ${e.javaClass.simpleName}")
                file.delete()
                return null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LinkLog.init(this)
        val app = applicationContext
        // 동적 공유 바로가기로 들어왔으면, 이 바로가기가 지금의 페어링에서 온 것임을 확인한다.
        intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)?.let { scid ->
            val cur = PairingStore.load(app)
            // The shortcut is accepted only for the current, unrejected pairing. Otherwise the
            // shortcuts are re-synced and nothing is sent.
            if (cur == null || cur.rejectedByMac || scid != ShareShortcuts.id(cur)) {
                LinkLog.i("SHARE 바로 공유 맥이 페어링돼 있지 않음")
                Toast.makeText(app, "이 맥과는 페어링돼 있지 않아요", Toast.LENGTH_SHORT).show()
                ShareShortcuts.sync(app)
                finish()
                return
            }
            ShareShortcuts.used(app, scid)
        }
        val uris = streams(intent)
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)

        // Plain text with no usable stream goes to the clipboard link, and its result is shown as
        // a toast.
        if (uris.isEmpty() && !text.isNullOrEmpty() && PairingStore.load(app) != null) {
            ClipLink.send(text, "share") { ClipLink.toast(app, it) }
            finish()
            return
        }

        // 파일을 보낼 수 없는 조합을 여기서 걸러낸다: 미페어링, 파일 없음, 맥이 업데이트 전.
        // 토스트만 띄우고 화면을 접는다.
        val early = when {
            PairingStore.load(app) == null -> "먼저 맥과 페어링해 주세요"
            uris.isEmpty() -> "파일만 맥으로 보낼 수 있어요"
            FileBridge.macSupports(app) == false -> "맥 Mitten 을 업데이트하면 보낼 수 있어요"
            else -> null
        }
        if (early != null) {
            Toast.makeText(app, early, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Text that comes with files is also sent, but its result is ignored.
        if (!text.isNullOrEmpty()) ClipLink.send(text, "share") { }

        // Querying and copying run off the main thread. The toast and finish run before preparing,
        // so the screen does not wait for a long copy.
        thread(name = "share-open") {
            cleanTemp(app)
            val opened = uris.mapNotNull(::open)
            val failed = uris.size - opened.size
            // An unknown size of -1 is not counted here. Such files are caught by the check after
            // copying in prepare.
            val tooBig = opened.count { it.size > FileRules.MAX_BYTES }
            // The first matching message wins. For example, 3 URIs with 2 opened, a live
            // connection and nothing too big gives "2 sent · 1 could not open". Files are queued
            // even when the Mac is disconnected.
            val msg = when {
                opened.isEmpty() -> "파일을 열 수 없어요"
                tooBig > 0 -> "2 GB 보다 큰 파일은 아직 보낼 수 없어요"
                !FileBridge.connected() -> "맥에 연결되면 보낼게요"
                failed > 0 -> "${opened.size}개를 맥으로 보내요 · ${failed}개는 열 수 없어요"
                else -> "맥으로 보내요"
            }
            // 결과를 알리고 화면을 닫는다.
            runOnUiThread {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
                finish()
            }
            // 2 GB 초과 파일은 복사하지 않고 디스크립터만 닫는다.
            opened.filter { it.size > FileRules.MAX_BYTES }.forEach { runCatching { it.pfd.close() } }
            val prepared = opened.filter { it.size <= FileRules.MAX_BYTES }
                .mapNotNull { it.prepare(app.cacheDir) }
            FileBridge.enqueue(app, prepared)
        }
        ConnectionService.ensureRunning(app, "share")
    }

    // 진행 중인 전송이 없을 때만, 한 시간 넘은 임시 복사본을 지운다.
    private fun cleanTemp(app: Context) {
        // listFiles returns null when the directory does not exist yet, and then nothing is
        // deleted.
        if (!FileBridge.idle()) return
        val cutoff = System.currentTimeMillis() - 3_600_000L
        File(app.cacheDir, "outgoing").listFiles()
            ?.filter { it.lastModified() < cutoff }
            ?.forEach { it.delete() }
    }

    private fun allowed(uri: Uri): Boolean = ForeignUri.allowed(uri.scheme, uri.authority, packageName)

    private fun streams(intent: Intent): List<Uri> {
        val uris = when (intent.action) {
            Intent.ACTION_SEND ->
                listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> emptyList()
        }
        // Duplicates are removed before filtering, so a URI shared twice is sent once. A share
        // whose URIs are all filtered out hits the "files only" toast.
        return uris.distinct().filter(::allowed)
    }

    // 이름·크기·MIME 을 알아내고 읽기용 디스크립터를 연다. 실패하면 null.
    private fun open(uri: Uri): Opened? {
        return try {
            var name: String? = null
            var size = -1L
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (i >= 0 && !c.isNull(i)) name = c.getString(i)
                        val j = c.getColumnIndex(OpenableColumns.SIZE)
                        if (j >= 0 && !c.isNull(j)) size = c.getLong(j)
                    }
                }
            var mime = contentResolver.getType(uri)
            if (mime == null) mime = intent.type?.takeIf { !it.contains('*') }
            if (mime == null) mime = "application/octet-stream"
            val pfd = contentResolver.openFileDescriptor(uri, "r") ?: error("열 수 없음")
            val st = pfd.statSize
            // The descriptor's size is preferred over the size column from the query.
            val sz = if (st >= 0) st else size
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            val fallback = "파일" + (ext?.let { ".$it" } ?: "")
            // The name comes from DISPLAY_NAME first. Next is the last path segment if it contains
            // a dot. Otherwise the fallback is built from the MIME type, so application/pdf gives
            // a ".pdf" suffix.
            val fileName = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { '.' in it } ?: fallback
            Opened(FileRules.sanitize(name ?: fileName), sz, mime, pfd)
        } catch (e: Exception) {
            // Any failure, including a descriptor that could not be opened, logs only the
            // exception class. The null result is counted as failed in onCreate.
            LinkLog.i("FILE 공유 파일 열기 실패 ${e.javaClass.simpleName}")
            null
        }
    }
}
