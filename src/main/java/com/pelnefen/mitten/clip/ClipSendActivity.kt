/*
 * A screen with nothing to show that reads the clipboard and sends it to the Mac. Android lets only
 * the focused app read the clipboard, so the read waits for window focus, then the screen closes.
 * It is opened by the connection notification's action ("notif") and by ClipAuto after a copy in
 * another app ("auto-phone"); the automatic path goes through ClipAutoRules first and stays quiet,
 * the others show the result as a toast.
 */
package com.pelnefen.mitten.clip

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.ClipAutoRules
import com.pelnefen.mitten.protocol.ClipImageRules
import com.pelnefen.mitten.protocol.ClipOrigin

/** 클립보드를 읽어 맥으로 보내고 바로 닫히는 화면. */
class ClipSendActivity : Activity() {
    /** 포커스는 여러 번 올 수 있다. 한 번만 보낸다. */
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LinkLog.init(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 포커스를 가진 뒤에야 클립보드를 읽을 수 있다.
        if (!hasFocus || handled) return
        handled = true
        val app = applicationContext
        val origin = intent.getStringExtra(EXTRA_ORIGIN) ?: ClipOrigin.MANUAL
        val auto = origin == ClipOrigin.AUTO_PHONE
        // 자동 보내기는 조용히, 누르고 보낸 것은 토스트로 알린다.
        val report: (ClipLink.Result) -> Unit =
            if (auto) { r -> LinkLog.i("CLIP 자동 보내기 $r") } else { r -> ClipLink.toast(app, r) }

        val clip = getSystemService(ClipboardManager::class.java).primaryClip
        val desc = clip?.description
        val item = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        val uri = item?.uri
        val mime = uri?.let { contentResolver.getType(it) } ?: desc?.takeIf { it.mimeTypeCount > 0 }?.getMimeType(0)
        val image = uri != null && mime != null && mime.startsWith("image/")
        val text = if (image) null else item?.coerceToText(this)?.toString()

        if (auto) {
            val now = System.currentTimeMillis()
            // 클립보드가 적어 둔 복사 시각. 모르면 0 이다.
            val stamp = desc?.timestamp?.takeIf { it > 0 }
            val key = if (image) ClipImageRules.sameCopyKey(uri.toString()) else text
            val sensitive = desc?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
            val skip = ClipAutoRules.check(key, sensitive, ClipLink.isFromMac(key), stamp?.let { now - it },
                stamp, now, ClipLink.lastAuto, image)
            if (skip != null || key == null) {
                LinkLog.i("CLIP 자동 보내기 건너뜀 $skip")
                finish()
                return
            }
            ClipLink.lastAuto = ClipAutoRules.Sent(key, stamp, now)
        }
        if (image) ClipLink.sendImage(app, uri, mime, origin, report)
        else ClipLink.send(text.orEmpty(), origin, report)
        finish()
    }

    companion object {
        private const val EXTRA_ORIGIN = "origin"

        /** [origin] 은 ClipOrigin 값. 서비스와 알림에서도 열 수 있게 새 태스크로 띄운다. */
        fun intent(ctx: Context, origin: String): Intent =
            Intent(ctx, ClipSendActivity::class.java)
                .putExtra(EXTRA_ORIGIN, origin)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }
}
