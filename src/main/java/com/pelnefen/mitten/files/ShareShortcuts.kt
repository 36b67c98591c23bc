/*
 * Keeps at most one dynamic share shortcut published, for the stored PairedMac, and removes any
 * other shortcut this code owns. sync first collects the owned shortcuts and takes down every one
 * whose id no longer matches the pairing. It then republishes the current one only when it is
 * missing, renamed, not dynamic or hidden from the launcher. used reports a launch of a shortcut
 * by id.
 */
package com.pelnefen.mitten.files

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import com.pelnefen.mitten.MainActivity
import com.pelnefen.mitten.R
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.link.PairedMac
import com.pelnefen.mitten.link.PairingStore

/**
 * 빠른 공유 대상을 시스템에 바로 공유로 내놓는 동적 바로가기입니다.
 */
object ShareShortcuts {

    /**
     * Only ids with this prefix are touched by sync, so any other shortcuts the app publishes are
     * left alone.
     */
    private const val PREFIX = "mac:"
    private const val CATEGORY = "com.pelnefen.mitten.category.SHARE_TO_MAC"

    @Suppress("TooGenericExceptionCaught")
    fun sync(context: Context) {
        // Any failure in the steps below is caught and logged by exception class name, so the
        // shortcuts stay in whatever state was reached.
        try {
            val manager = context.getSystemService(ShortcutManager::class.java) ?: return
            // A pairing with rejectedByMac set counts as no pairing, so its shortcut is taken
            // down.
            val mac = PairingStore.load(context)?.takeUnless { it.rejectedByMac }
            // Cached shortcuts are included, so long-lived ones the system still holds are checked
            // too.
            val ours = manager.getShortcuts(ShortcutManager.FLAG_MATCH_DYNAMIC or ShortcutManager.FLAG_MATCH_CACHED)
                .filter { it.id.startsWith(PREFIX) }

            // Example: with a pairing whose fp is "ab", "mac:ab" is kept and an older "mac:cd" is
            // stale; with no pairing, every owned id is stale.
            val stale = ours.filter { mac == null || it.id != id(mac) }.map { it.id }
            if (stale.isNotEmpty()) {
                // Disabling and then removing the long-lived copies stops the system from offering
                // the shortcut from either list.
                manager.disableShortcuts(stale, "페어링이 해제됐어요")
                manager.removeLongLivedShortcuts(stale)
            }
            if (mac == null) {
                if (stale.isNotEmpty()) LinkLog.i("SHARE 바로 공유 내림 n=${stale.size}")
                return
            }

            // Nothing is pushed when the shortcut is already up to date, but a changed mac.name
            // fails the label check and forces a republish.
            if (ours.any { it.id == id(mac) && it.shortLabel?.toString() == mac.name && it.isDynamic && !it.isExcludedFromSurfaces(ShortcutInfo.SURFACE_LAUNCHER) }) return

            val app = context.applicationContext
            // 비활성화된 바로가기는 다시 켠 뒤에 올린다.
            runCatching { manager.enableShortcuts(listOf(id(mac))) }
            manager.pushDynamicShortcut(
                ShortcutInfo.Builder(app, id(mac))
                    .setShortLabel(mac.name)
                    .setLongLabel(mac.name)
                    .setIcon(Icon.createWithResource(app, R.mipmap.ic_launcher))
                    .setIntent(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
                    .setCategories(setOf(CATEGORY))
                    .setLongLived(true)
                    .build()
            )
            LinkLog.i("SHARE 바로 공유 올림")
        } catch (t: Throwable) {
            LinkLog.i("SHARE 바로 공유 맞추기 실패 ${t.javaClass.simpleName}")
        }
    }

    /**
     * sync and callers of used must build ids this way, e.g. fp "ab" gives "mac:ab".
     */
    fun id(mac: PairedMac): String = PREFIX + mac.fp

    /** 바로가기 사용을 시스템에 알린다. 실패해도 조용히 넘긴다. */
    fun used(context: Context, id: String) {
        runCatching { context.getSystemService(ShortcutManager::class.java)?.reportShortcutUsed(id) }
    }
}
