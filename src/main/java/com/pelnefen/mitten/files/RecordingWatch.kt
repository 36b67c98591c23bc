/*
 * Watches MediaStore audio for new recordings and hands them to FileBridge for sending. setEnabled
 * stores the on flag and a starting watermark, then start registers a ContentObserver on its own
 * HandlerThread. Every change notice is debounced and then runs scan on that thread. scan queries
 * rows past the saved (date_added, _id) watermark in ascending order, asks RecordingRules whether
 * each one is finished, queues the finished ones, and moves the watermark forward row by row. A
 * generation counter, bumped by start and stop, makes scans left over from an earlier session
 * return without doing anything.
 */
package com.pelnefen.mitten.files

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.FileRules
import com.pelnefen.mitten.protocol.RecordingRules

/**
 * 새 녹음 파일을 지켜본다.
 * "녹음 자동 보내기"를 켜면 여기서부터 바라보고 있다가, 새로 생긴 녹음 파일을 맥으로 보낸다.
 */
object RecordingWatch {

    private const val KEY_ON = "auto.recordings"
    private const val KEY_SINCE = "auto.since"
    private const val KEY_SINCE_ID = "auto.sinceId"
    private const val SETTLE_MS = 4000L

    /**
     * Bumped on every start and stop. A scan whose captured value no longer matches returns at
     * once, so work posted before stop does nothing.
     */
    @Volatile private var generation = 0
    private val scanLock = Any()
    private var thread: HandlerThread? = null
    private var observer: ContentObserver? = null
    private var app: Context? = null

    private fun prefs(context: Context) = context.getSharedPreferences("files", Context.MODE_PRIVATE)

    fun granted(context: Context) =
        context.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** 켜졌는가 — true여도 권한이 없으면 아직 아무 일도 안 일어난다. */
    fun wanted(context: Context) = prefs(context).getBoolean(KEY_ON, false)

    fun enabled(context: Context) = wanted(context) && granted(context)

    /** 설정 토글. 새로 켜는 순간의 시각을 기록한다 — 과거 녹음 한꺼번에 쏟아붓지 않으려고. */
    fun setEnabled(context: Context, on: Boolean) {
        // The first apply is Kotlin's scope function on the editor, and the closing apply()
        // commits it. Turning on sets the watermark to the current second with id Long.MAX_VALUE.
        // The equal-second branch of the query then matches nothing, so only recordings added in a
        // later second are sent.
        prefs(context).edit().putBoolean(KEY_ON, on).apply {
            if (on) putLong(KEY_SINCE, System.currentTimeMillis() / 1000).putLong(KEY_SINCE_ID, Long.MAX_VALUE)
        }.apply()
        LinkLog.i("SETTING 새 녹음 자동 보내기 ${if (on) "켬" else "끔"}")
        // Turning on starts watching only while FileBridge reports a connection. Turning off
        // always stops.
        if (on && FileBridge.connected()) start(context) else if (!on) stop()
    }

    /** 켜져 있지 않거나 이미 보고 있으면 아무 일도 안 한다. */
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        // A non-null observer means a session is already running, so calling this again does
        // nothing.
        if (!enabled(app) || observer != null) return

        val handlerThread = HandlerThread("recordings").also { it.start() }
        val handler = Handler(handlerThread.looper)
        generation++
        val gen = generation
        val job = Runnable { scan(app, handler, gen) }

        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Debounce: each notice pushes the scan back. Changes at 0, 1 and 2 s produce a
                // single scan at 6 s.
                handler.removeCallbacks(job)
                handler.postDelayed(job, SETTLE_MS)
            }
        }
        app.contentResolver.registerContentObserver(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, obs
        )

        thread = handlerThread
        observer = obs
        this.app = app

        // An immediate first scan picks up anything added while nothing was watching.
        handler.post(job)
    }

    @Synchronized
    fun stop() {
        generation++
        observer?.let { app?.contentResolver?.unregisterContentObserver(it) }
        observer = null
        thread?.quitSafely()
        thread = null
    }

    private fun scan(app: Context, handler: Handler, gen: Int) {
        // scanLock keeps scans from different sessions from overlapping, so two scans never read
        // and write the watermark at once.
        synchronized(scanLock) {
            if (gen != generation || !enabled(app)) return
            val p = prefs(app)
            val since = p.getLong(KEY_SINCE, System.currentTimeMillis() / 1000)
            val sinceId = p.getLong(KEY_SINCE_ID, Long.MAX_VALUE)
            var startClock = since
            var startId = sinceId

            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED
            )
            val outgoing = mutableListOf<FileBridge.Outgoing>()
            var crossedSettleWall = false
            runCatching {
                // 같은 초에 들어온 파일을 놓치지 않도록 date_added와 _id를 함께 기준으로 삼는다.
                val selection =
                    "(${MediaStore.Audio.Media.DATE_ADDED} > ? OR (${MediaStore.Audio.Media.DATE_ADDED} = ? AND ${MediaStore.Audio.Media._ID} > ?)) AND (relative_path LIKE 'Recordings/%' OR is_recording = 1) AND relative_path NOT LIKE '%/Call/%'"
                // Example: a watermark of (100, 42) matches a row added at 101, or a row added at
                // 100 with _id 43, but never _id 42 again.
                val selectionArgs = arrayOf(
                    startClock.toString(),
                    startClock.toString(),
                    startId.toString()
                )
                app.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                    "${MediaStore.Audio.Media.DATE_ADDED} ASC, ${MediaStore.Audio.Media._ID} ASC"
                )?.use { cursor ->
                    val now = System.currentTimeMillis() / 1000
                    // Column indexes follow the projection: 0 _id, 1 name, 3 MIME type, 4
                    // date_added, 5 date_modified.
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                        val descriptor = runCatching { app.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()
                        val decision = RecordingRules.decide(now, cursor.getLong(5), descriptor?.statSize)
                        // On WAIT the loop stops before the watermark moves, so this row and every
                        // later one are read again on the retry.
                        if (decision == RecordingRules.Decision.WAIT) {
                            // 아직 쓰는 중이다. 여기서 멈추고 잠시 뒤 다시 본다.
                            descriptor?.close()
                            crossedSettleWall = true
                            break
                        }
                        // 이 항목까지 본 것으로 기록한다.
                        startClock = cursor.getLong(4)
                        // The watermark also moves past skipped rows, so they are not looked at
                        // again.
                        startId = id
                        if (decision != RecordingRules.Decision.SKIP && descriptor != null) {
                            // The descriptor stays open and goes along with the Outgoing. Only
                            // skipped or unreadable rows are closed here.
                            outgoing.add(
                                FileBridge.Outgoing(
                                    id = FileRules.newTransferId(),
                                    name = FileRules.sanitize(cursor.getString(1) ?: "파일"),
                                    size = descriptor.statSize,
                                    mime = cursor.getString(3) ?: "audio/mp4",
                                    pfd = descriptor
                                )
                            )
                        } else {
                            val skippedSize = descriptor?.statSize ?: -1
                            descriptor?.close()
                            LinkLog.i("FILE 녹음 건너뜀 size=$skippedSize")
                        }
                    }
                }
            }.onFailure { error ->
                LinkLog.i("FILE 녹음 찾기 실패 ${error.javaClass.simpleName}: ${error.message}")
            }
            // Preferences are written only when at least one row moved the watermark. If the query
            // fails partway, the progress made before the failure is still kept.
            if (startClock != since || startId != sinceId) {
                p.edit().putLong(KEY_SINCE, startClock).putLong(KEY_SINCE_ID, startId).apply()
            }
            if (outgoing.isNotEmpty()) {
                LinkLog.i("FILE 새 녹음 ${outgoing.size}개 → 맥으로")
                FileBridge.enqueue(app, outgoing)
            }
            // 아직 쓰는 중인 녹음이 있으면 잠시 뒤 다시 본다.
            if (crossedSettleWall) {
                // The retry keeps the same generation, so stop cancels it.
                handler.postDelayed({ scan(app, handler, gen) }, SETTLE_MS)
            }
        }
    }
}
