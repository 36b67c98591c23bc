/*
 * Writes connection log lines to logcat and, once init has set a path, also appends them with a
 * local timestamp to a file in noBackupFilesDir. Both methods lock the object, so file checks,
 * rotation and appends never interleave.
 */
package com.pelnefen.mitten.link

import android.content.Context
import android.util.Log
import com.pelnefen.mitten.protocol.LogText
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 연결 로그. logcat 과 디스크 파일에 함께 남긴다.
 */
object LinkLog {

    private const val NAME = "mitten.log"
    private const val TAG = "mitten"
    /**
     * Checked before each append: past 1,048,576 bytes the file is renamed to mitten.log.1 and the
     * next line starts a fresh file.
     */
    private const val MAX_BYTES = 1L shl 20     // 1MB 초과 시 .1 로 회전
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

    /** noBackupFilesDir 의 로그 파일. init 전에는 null. */
    private var file: File? = null

    @Synchronized
    fun init(context: Context) {
        // Only the first call sets the path; later calls change nothing.
        if (file != null) return
        val app = context.applicationContext
        file = File(app.noBackupFilesDir, NAME)
        // 예전 자리(filesDir)의 로그는 지운다.
        runCatching { File(app.filesDir, NAME).delete() }
    }

    @Synchronized
    fun i(message: String) {
        val line = LogText.line(message)
        Log.i(TAG, line)
        // Before init, messages reach logcat only.
        val f = file ?: return
        runCatching {
            if (f.length() > MAX_BYTES) f.renameTo(File(f.path + ".1"))
            f.appendText("${LocalDateTime.now().format(format)} $line\n")
        }   // 로그 쓰기 실패는 전부 삼킨다
    }
}

/** 지문의 앞 16자. */
fun short(fp: String): String = fp.take(16)
