/*
 * Keeps one paired Mac in the "pairing" shared preferences. Host lists are stored as comma-joined
 * strings and split back on load. Every mutator (setRemoteHosts, remember, setRejected) loads the
 * current pair, copies it and passes the copy to save, so each one does nothing when no pair is
 * stored. save drops the capability snapshot and the notification backlog when the pin changes,
 * and both save and clear resync the share shortcuts afterward. The remote-route switch lives in a
 * separate preferences file, so clear leaves it untouched.
 */
package com.pelnefen.mitten.link

import android.content.Context
import com.pelnefen.mitten.files.ShareShortcuts
import com.pelnefen.mitten.notif.NotifBacklogStore
import com.pelnefen.mitten.protocol.RemoteRoute

/** 페어 정보 영속 저장. */
object PairingStore {

    private const val PREFS = "pairing"

    fun load(context: Context): PairedMac? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The pin marks whether a pair exists: without it nothing counts as paired, even if other
        // keys remain.
        val fp = p.getString("fp", null) ?: return null
        // Splitting an empty string yields one empty element, which the filters drop, so an empty
        // saved list loads as an empty list; remote hosts pass through RemoteRoute.filter again on
        // every load.
        return PairedMac(
            fp = fp,
            name = p.getString("name", null) ?: "맥",
            bt = p.getString("bt", null),
            hosts = p.getString("hosts", "")!!.split(",").filter { it.isNotEmpty() },
            port = p.getInt("port", 0),
            rejectedByMac = p.getBoolean("rejected", false),
            remoteHosts = RemoteRoute.filter(
                p.getString("remote_hosts", "")!!.split(",").filter { it.isNotEmpty() }
            ),
        )
    }

    fun save(context: Context, mac: PairedMac) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 저장된 신원과 다른 핀이 들어오면 옛 맥의 권한 스냅샷·노티 백로그는 버린다
        // (처음 저장이거나 같은 핀 갱신이면 보존).
        val stored = prefs.getString("fp", null)
        // Only a differing, non-null stored pin triggers the wipe; a first save or an update of
        // the same pin keeps the caps and backlog.
        if (stored != null && stored != mac.fp) {
            prefs.edit().remove(MAC_CAPS).apply()
            NotifBacklogStore.clear(context)
        }
        // A null bt removes the key, so load reads it back as null.
        prefs.edit()
            .putString("fp", mac.fp)
            .putString("name", mac.name)
            .putString("bt", mac.bt)
            .putString("hosts", mac.hosts.joinToString(","))
            .putInt("port", mac.port)
            .putBoolean("rejected", mac.rejectedByMac)
            .putString("remote_hosts", mac.remoteHosts.joinToString(","))
            .apply()
        // 공유 바로가기를 현재 페어 상태에 맞춘다.
        ShareShortcuts.sync(context)
    }

    /**
     * 원격 호스트 후보를 저장된 페어에 붙인다 — 페어가 있고, 거른 목록이
     * 비어 있지 않으며 기존 값과 다를 때만.
     */
    fun setRemoteHosts(context: Context, hosts: List<String>) {
        val current = load(context) ?: return
        val clean = RemoteRoute.filter(hosts)
        // The filtered lists are compared by value, so an unchanged list skips the write and the
        // shortcut sync; a list that filters to empty never clears hosts already stored.
        if (clean.isEmpty() || clean == current.remoteHosts) return
        save(context, current.copy(remoteHosts = clean))
    }

    /** 원격 경로를 쓸 것인가(기본 끔). */
    fun remoteEnabled(context: Context): Boolean =
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("remote_enabled", false)

    fun setRemoteEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            .edit().putBoolean("remote_enabled", enabled).apply()
    }

    /** 방금 성공한 호스트를 맨 앞(최대 4개)으로 두고 포트를 갱신한다. */
    fun remember(context: Context, host: String, port: Int) {
        val current = load(context) ?: return
        // Example: with hosts [b,a,c,d], remembering a gives [a,b,c,d], while a new host e gives
        // [e,b,a,c] and drops d.
        save(
            context,
            current.copy(
                hosts = (listOf(host) + current.hosts).distinct().take(4),
                port = port,
            ),
        )
    }

    /** 맥의 거절 상태를 표시/해제한다. */
    fun setRejected(context: Context, rejected: Boolean) {
        val current = load(context) ?: return
        save(context, current.copy(rejectedByMac = rejected))
    }

    fun clear(context: Context) {
        // The pin, hosts, rejection flag and caps share this file, so they are wiped together.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // 페어가 사라졌으니 노티 백로그를 지우고 공유 바로가기도 맞춘다.
        NotifBacklogStore.clear(context)
        ShareShortcuts.sync(context)
    }

    /** 맥이 보낸 권한 스냅샷을 저장한다. */
    fun saveMacCaps(context: Context, caps: Set<String>) {
        // Written apart from save; it survives updates for the same pin but is removed when save
        // sees a new pin.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(MAC_CAPS, caps).apply()
    }

    /** 저장된 권한 스냅샷 — 페어가 없거나 거절 상태면 null. */
    fun macCaps(context: Context): Set<String>? {
        val mac = load(context) ?: return null
        // While rejected, the caps are hidden but not deleted; they become visible again after
        // setRejected(false).
        if (mac.rejectedByMac) return null
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(MAC_CAPS, null)?.toSet()
    }

    private const val MAC_CAPS = "mac_caps"

    /** 연결 설정(원격 경로 사용 여부). */
    private const val SETTINGS = "link_settings"
}
