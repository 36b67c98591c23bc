/*
 * Watches the media store for new screenshots and sends each one to the Mac's clipboard as an image
 * clip through FileBridge.enqueueClip. Like RecordingWatch it remembers the date_added and _id of
 * the last row it has seen, so turning it on never sends old pictures. ClipLink starts it while the
 * Mac takes images and stops it when the session ends.
 */
package com.pelnefen.mitten.clip

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.ClipOrigin

/** 새 스크린샷을 맥 클립보드로 보낸다. */
object ScreenshotWatch {
    private const val KEY_ON = "auto.screenshots"
    private const val KEY_SINCE = "shot.since"
    private const val KEY_SINCE_ID = "shot.sinceId"

    /** 사진 읽기 권한이 READ_MEDIA_IMAGES 로 나뉜 뒤(API 33)부터 쓸 수 있다. */
    val available: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /** 물어볼 권한. 14 부터는 "선택한 사진만" 도 함께 물어야 전체 허용을 고를 수 있다. */
    val permissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        else arrayOf(Manifest.permission.READ_MEDIA_IMAGES)

    @Volatile private var generation = 0
    private var thread: HandlerThread? = null
    private var observer: ContentObserver? = null
    private var app: Context? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("files", Context.MODE_PRIVATE)

    /** 새 스크린샷을 보려면 모든 사진 허용이 있어야 한다(선택한 사진만으로는 안 보인다). */
    fun granted(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ON, false) && granted(ctx)

    /** 설정 토글. 켜는 순간부터의 스크린샷만 보낸다. */
    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ON, on).apply {
            if (on) putLong(KEY_SINCE, System.currentTimeMillis() / 1000).putLong(KEY_SINCE_ID, Long.MAX_VALUE)
        }.apply()
        LinkLog.i("SETTING 새 스크린샷 자동 보내기 ${if (on) "켬" else "끔"}")
        if (on && ClipLink.imageReady()) start(ctx) else if (!on) stop()
    }

    /** 켜져 있지 않거나 이미 보고 있으면 아무 일도 안 한다. */
    @Synchronized
    internal fun start(ctx: Context) {
        val app = ctx.applicationContext
        if (!enabled(app) || observer != null) return
        val ht = HandlerThread("screenshots").also { it.start() }
        val handler = Handler(ht.looper)
        val gen = ++generation
        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) = scan(app, gen)
        }
        app.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, obs)
        thread = ht
        observer = obs
        this.app = app
    }

    @Synchronized
    internal fun stop() {
        generation++
        observer?.let { app?.contentResolver?.unregisterContentObserver(it) }
        observer = null
        thread?.quitSafely()
        thread = null
    }

    /** 기준점 뒤에 공개된 스크린샷 중 가장 새것 하나만 보낸다 — 그림 줄은 어차피 최신이 이긴다. */
    private fun scan(app: Context, gen: Int) {
        if (gen != generation || !enabled(app)) return
        val p = prefs(app)
        var since = p.getLong(KEY_SINCE, System.currentTimeMillis() / 1000)
        var sinceId = p.getLong(KEY_SINCE_ID, Long.MAX_VALUE)
        var newest: Pair<Long, String>? = null
        runCatching {
            app.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED),
                "(${MediaStore.Images.Media.DATE_ADDED} > ? OR (${MediaStore.Images.Media.DATE_ADDED} = ? AND ${MediaStore.Images.Media._ID} > ?)) AND ${MediaStore.Images.Media.RELATIVE_PATH} LIKE '%Screenshots/%'",
                arrayOf(since.toString(), since.toString(), sinceId.toString()),
                "${MediaStore.Images.Media.DATE_ADDED} ASC, ${MediaStore.Images.Media._ID} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    sinceId = c.getLong(0)
                    since = c.getLong(2)
                    newest = sinceId to (c.getString(1) ?: "image/png")
                }
            }
        }.onFailure { LinkLog.i("CLIP 스크린샷 찾기 실패 ${it.javaClass.simpleName}: ${it.message}") }
        val (id, mime) = newest ?: return
        p.edit().putLong(KEY_SINCE, since).putLong(KEY_SINCE_ID, sinceId).apply()
        LinkLog.i("CLIP 새 스크린샷 → 맥 클립보드")
        ClipLink.sendImage(app, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), mime,
            ClipOrigin.AUTO) { LinkLog.i("CLIP 스크린샷 보내기 $it") }
    }
}
