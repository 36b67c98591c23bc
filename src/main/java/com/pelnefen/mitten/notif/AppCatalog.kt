/*
 * Keeps a sorted list of launchable installed apps, with labels and versions, in a StateFlow
 * backed by a JSON file, plus a two-level icon cache. warm only loads the disk cache; refresh
 * loads it and then reconciles it with PackageManager. Both run on one IO scope under a single
 * mutex, so the list and meta are never updated concurrently. Reconciling picks a full scan, a
 * version-matched rescan or an incremental pass over changed packages, then writes memory, meta
 * and disk together. removeIcons ties the two halves: any package that is rescanned as new or
 * updated, reported as changed, or dropped from the launcher list loses its cached icons.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.provider.Settings
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.pelnefen.mitten.link.LinkLog
import java.io.File
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object AppCatalog {

    /**
     * SupervisorJob keeps one failed launch from cancelling later warm or refresh calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    // apps가 null이면 아직 읽지 않은 상태 — 빈 리스트와 구별한다.
    private val _apps = MutableStateFlow<List<CatalogApp>?>(null)
    val apps: StateFlow<List<CatalogApp>?> = _apps.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Records the changed-packages sequence, boot count and language tag the list was built under;
     * reconcile compares each field to choose how much to rescan.
     */
    private data class Meta(val sequence: Int, val boot: Int, val locale: String)
    /**
     * Only read or written while the mutex is held, inside readDisk and reconcile.
     */
    private var meta: Meta? = null

    /** 디스크 캐시를 미리 읽어둔다. */
    fun warm(context: Context) {
        // The application context is captured so the launched coroutine does not keep the caller's
        // context alive.
        val app = context.applicationContext
        scope.launch { mutex.withLock { readDisk(app) } }
    }

    /** 설치된 앱 목록을 다시 맞춘다. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        scope.launch {
            mutex.withLock {
                try {
                    reconcile(app)
                } catch (t: Throwable) {
                    LinkLog.i("APPS 목록 맞추기 실패 ${t.javaClass.simpleName}: ${t.message}")
                }
                // Cleared after success or failure; only the first-scan branch sets it true.
                _loading.value = false
            }
        }
    }

    private fun reconcile(context: Context) {
        readDisk(context)
        val pm = context.packageManager
        val boot = bootCount(context)
        val locale = Locale.getDefault().toLanguageTag()
        // Falls back to 0 when getChangedPackages returns null.
        val seq = pm.getChangedPackages(0)?.sequenceNumber ?: 0

        val current = _apps.value
        val prev = meta
        val started = System.currentTimeMillis()
        // For example, a cached list built in ko-KR read under en-US takes the language branch
        // even when the boot count also differs, because the branches are tried in order.
        val (result, how) = when {
            current == null || prev == null -> {
                _loading.value = true
                scanAll(context, emptyMap()) to "처음"
            }
            prev.locale != locale ->
                // 언어가 바뀌면 라벨을 통째로 새로 읽는다.
                scanAll(context, emptyMap()) to "언어 바뀜"
            prev.boot != boot ->
                // 재부팅 뒤에는 버전으로 견주어 다시 읽는다.
                scanAll(context, current.associateBy { it.pkg }) to "재부팅 뒤 견주기"
            else -> {
                val changed = pm.getChangedPackages(prev.sequence)?.packageNames.orEmpty().toSet()
                // With sequence 12 saved and 12 current and no changed names, this returns before
                // touching memory, meta or the file.
                if (changed.isEmpty() && prev.sequence == seq) return // 더 볼 게 없다
                applyChanges(context, current, changed) to "바뀐 앱 ${changed.size}개"
            }
        }

        // Memory, meta and disk get the same list and Meta so the next reconcile starts from what
        // was saved.
        _apps.value = result
        meta = Meta(seq, boot, locale)
        writeDisk(context, result, Meta(seq, boot, locale))
        LinkLog.i("APPS 목록 맞춤($how) ${result.size}개 ${System.currentTimeMillis() - started}ms")
    }

    /**
     * An empty prev forces a fresh label for every app.
     */
    private fun scanAll(context: Context, prev: Map<String, CatalogApp>): List<CatalogApp> {
        val pm = context.packageManager
        val pkgs = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        ).map { it.activityInfo.packageName }
            .filter { it != "com.pelnefen.mitten" }
            .distinct()

        val result = pkgs.mapNotNull { pkg ->
            val v = versionOf(pm, pkg) ?: return@mapNotNull null
            val old = prev[pkg]
            // Reusing the old entry keeps its label and its cached icons.
            if (old != null && old.version == v) return@mapNotNull old
            // 새로 설치됐거나 업데이트됨 → 이름과 아이콘을 새로 들인다.
            if (old != null) removeIcons(context, pkg)
            CatalogApp(pkg, AppLabels.reload(context, pkg), v)
        }
        // 런처 목록에서 빠진 앱의 아이콘은 치운다.
        prev.keys.filter { it !in pkgs }.forEach { removeIcons(context, it) }
        return sorted(result)
    }

    /** 바뀐 패키지들만 다시 본다. 런처가 아니면 조용히 뺀다 — 오류로 만들지 않는다. */
    private fun applyChanges(
        context: Context, current: List<CatalogApp>, changed: Set<String>,
    ): List<CatalogApp> {
        val pm = context.packageManager
        val byPkg = current.associateBy { it.pkg }.toMutableMap()
        for (pkg in changed) {
            // Icons are removed even for packages that stay, so the next loadIcon redraws them.
            removeIcons(context, pkg) // 바뀐 앱의 아이콘은 새로 그린다
            val v = versionOf(pm, pkg)
            // setPackage limits the launcher query to this one package; the app's own package is
            // excluded as in scanAll.
            val isLauncher = v != null && pkg != "com.pelnefen.mitten" &&
                pm.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0,
                ).isNotEmpty()
            if (isLauncher) {
                byPkg[pkg] = CatalogApp(pkg, AppLabels.reload(context, pkg), v!!)
            } else {
                byPkg.remove(pkg)
            }
        }
        return sorted(byPkg.values)
    }

    /** 라벨을 현재 로캘의 Collator 순으로 정렬한다. */
    private fun sorted(apps: Collection<CatalogApp>): List<CatalogApp> {
        val c = Collator.getInstance()
        return apps.sortedWith { a, b -> c.compare(a.label, b.label) }
    }

    /**
     * The version is lastUpdateTime, not a version code, so a reinstall of the same build still
     * counts as changed.
     */
    private fun versionOf(pm: PackageManager, pkg: String): Long? =
        runCatching { pm.getPackageInfo(pkg, 0).lastUpdateTime }.getOrNull()

    /**
     * Yields -1 where the setting is absent, so two such boots compare equal.
     */
    private fun bootCount(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private fun dir(context: Context) = File(context.filesDir, DIR)

    /**
     * 디스크 캐시를 읽어 메모리의 `_apps`·`meta`를 채운다(이미 채워졌으면 그대로).
     * mutex를 잡은 채 부른다.
     */
    private fun readDisk(context: Context) {
        // A list already in memory wins, so repeated warm calls read the file once.
        if (_apps.value != null) return
        val file = File(dir(context), FILE)
        if (!file.exists()) return
        runCatching {
            val obj = JSONObject(file.readText())
            val arr = obj.getJSONArray("apps")
            val list = (0 until arr.length()).map { i ->
                val entry = arr.getJSONObject(i)
                CatalogApp(entry.getString("pkg"), entry.getString("label"), entry.getLong("version"))
            }
            meta = Meta(obj.getInt("sequence"), obj.getInt("boot"), obj.getString("locale"))
            // 캐시의 언어가 지금 언어와 같을 때만 라벨을 기억시킨다.
            if (meta?.locale == Locale.getDefault().toLanguageTag()) {
                list.forEach { AppLabels.remember(it.pkg, it.label) }
            }
            _apps.value = list
        }.onFailure {
            // 읽을 수 없는 캐시는 지우고 처음부터 다시 읽는다.
            LinkLog.i("APPS 캐시 못 읽음 ${it.javaClass.simpleName} → 처음부터")
            // After deletion _apps stays null, so the next reconcile takes the first-scan path.
            file.delete()
        }
    }

    private fun writeDisk(context: Context, apps: List<CatalogApp>, meta: Meta) {
        val arr = JSONArray().also { a ->
            apps.forEach { a.put(JSONObject().put("pkg", it.pkg).put("label", it.label).put("version", it.version)) }
        }
        val obj = JSONObject().put("sequence", meta.sequence).put("boot", meta.boot)
            .put("locale", meta.locale).put("apps", arr)
        val d = dir(context).also { it.mkdirs() }
        // 임시 파일에 쓴 뒤 이름을 바꾼다.
        val tmp = File(d, "$FILE.tmp")
        tmp.writeText(obj.toString())
        tmp.renameTo(File(d, FILE))
    }

    // ── 아이콘: 파일과 메모리(LruCache)에 캐시한다 ──

    private object Missing

    /**
     * The budget is 8 MiB at 4 bytes per pixel; a 96 px icon costs 96×96×4 = 36864, so about 227
     * fit, while a Missing marker costs 1.
     */
    private val icons = object : LruCache<String, Any>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Any): Int =
            (value as? ImageBitmap)?.let { it.width * it.height * 4 } ?: 1
    }

    /**
     * A null version becomes 0, giving keys like "pkg@0@48".
     */
    private fun iconKey(pkg: String, version: Long?, sizePx: Int) = "$pkg@${version ?: 0}@$sizePx"

    /**
     * Returns null both when nothing is cached and when Missing was recorded.
     */
    fun cachedIcon(pkg: String, version: Long?, sizePx: Int): ImageBitmap? =
        icons[iconKey(pkg, version, sizePx)] as? ImageBitmap

    /** 아이콘(또는 아이콘이 없다는 사실)이 이미 메모리에 알려졌나. */
    fun iconKnown(pkg: String, version: Long?, sizePx: Int): Boolean =
        icons[iconKey(pkg, version, sizePx)] != null

    /**
     * 아이콘을 얻는다. 없으면 `null`.
     * 파일을 읽고 쓴다.
     */
    fun loadIcon(context: Context, pkg: String, version: Long?, sizePx: Int): ImageBitmap? {
        val key = iconKey(pkg, version, sizePx)
        // A recorded Missing returns null here without retrying the disk or PackageManager.
        icons[key]?.let { return it as? ImageBitmap }

        var bmp: Bitmap? = null
        // With no version there is no file, so the icon lives only in memory.
        val file = version?.let { File(File(dir(context), ICONS), "$key.png") }
        if (file != null && file.exists()) {
            bmp = runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
        }
        if (bmp == null) {
            bmp = runCatching {
                val drawable = context.packageManager.getApplicationIcon(pkg)
                // The drawable is scaled into a sizePx square ARGB bitmap.
                val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                drawable.setBounds(0, 0, sizePx, sizePx)
                drawable.draw(Canvas(out))
                out
            }.getOrNull()
            if (bmp != null && file != null) {
                // A failed PNG write is ignored; the drawn bitmap is still returned and cached in
                // memory.
                runCatching {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
        val image = bmp?.asImageBitmap()
        // Failures are cached as Missing until removeIcons clears the package's keys.
        icons.put(key, image ?: Missing)
        return image
    }

    private fun removeIcons(context: Context, pkg: String) {
        // The trailing @ in the prefix stops "com.a" from matching files of "com.ab".
        File(dir(context), ICONS)
            .listFiles { f -> f.name.startsWith("$pkg@") }?.forEach { it.delete() }
        // Keys come from a snapshot so entries can be removed while iterating.
        icons.snapshot().keys.filter { it.startsWith("$pkg@") }.forEach { icons.remove(it) }
    }

    private const val DIR = "app_catalog"
    private const val FILE = "catalog.json"
    private const val ICONS = "icons"
}
