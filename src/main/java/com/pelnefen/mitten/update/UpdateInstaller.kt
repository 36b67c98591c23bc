/*
 * Downloads a release APK into the app cache, checks its sha256, package, version and signer
 * against the installed app, and hands it to PackageInstaller, publishing every step through one
 * StateFlow. start launches fetch on an IO scope, which downloads with resume and then runs check.
 * On success the state becomes Ready, and continueIfResumed moves to Installing only while an
 * activity is resumed and install permission is granted. install commits a session with a
 * broadcast PendingIntent, and onConfirm, onResult and onPackageReplaced are called from outside
 * to show the confirmation screen, record the outcome and reopen the app. The activity must
 * forward onResume and onPause so that resumed tracks the foreground screen.
 */
package com.pelnefen.mitten.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.pelnefen.mitten.BuildConfig
import com.pelnefen.mitten.MainActivity
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.AndroidRelease
import com.pelnefen.mitten.protocol.ApkCheck
import com.pelnefen.mitten.protocol.ResumeRules
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 앱 안 업데이트. 릴리즈 APK를 받아 검증한 뒤 PackageInstaller로 설치한다.
 *
 * 상태는 프로세스 수명의 싱글턴이다 — 받는 중에 회전해도, 설치 창을 띄웠다 돌아와도 진행이 이어진다.
 *
 * 신뢰 근거는 두 겹이다. 릴리즈가 알려 준 sha256, 그리고 그 바이트가 이 폰에 깔린 Mitten과
 * 같은 서명인지. 둘 다 맞기 전엔 설치 창을 띄우지 않는다.
 */
object UpdateInstaller {

    /**
     * The usual path is Idle, Downloading, Verifying, Ready or NeedsPermission, Installing, then
     * Idle on success or Failed. NeedsPermission is left through onResume, and Failed is left
     * through another start or bind.
     */
    sealed interface State {
        data object Idle : State
        /**
         * done includes bytes resumed from an earlier .part file. total is null when neither
         * Content-Range nor Content-Length gave a size.
         */
        data class Downloading(val done: Long, val total: Long?) : State
        data object Verifying : State

        /**
         * 설치하려면 출처 허용이 필요하다. 인자는 이번 받기 뒤에 출처 허용 화면을 이미 열어 봤는지.
         */
        data class NeedsPermission(val asked: Boolean) : State
        data object Ready : State
        data object Installing : State
        data class Failed(val reason: String) : State
    }

    /**
     * SupervisorJob keeps one failed download or install coroutine from cancelling the scope, so
     * later starts can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Written from IO threads and the UI thread, and read as a guard by start, bind, onResume and
     * continueIfResumed before they act.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    // 이번 받기 뒤에 출처 허용 화면을 열었는지.
    @Volatile private var askedPermission = false

    private const val PREFS = "update"

    /**
     * 지문(sha256)이 있는 릴리즈만 앱 안에서 받아 설치할 수 있다.
     */
    fun supports(release: AndroidRelease) = release.sha256 != null

    /**
     * 카드가 담은 릴리즈가 바뀌면 검증 증표를 버리고 Idle로 돌린다. 받거나 확인하는 중이면 그대로 둔다.
     */
    fun bind(release: AndroidRelease?) {
        // Only build numbers are compared, so a new release object with the same build keeps its
        // verified proof. Binding null while target is also null does nothing.
        val build = release?.build
        if (build == target?.build) return
        if (running.get()) return
        // Both the running flag and the state are checked, so a bind that arrives after start but
        // before the first Downloading value still leaves the work alone.
        if (_state.value is State.Downloading || _state.value is State.Verifying) return
        target = release
        verified = null
        _state.value = State.Idle
    }

    // 지금 받는 릴리즈와 검증을 마친 릴리즈.
    @Volatile private var target: AndroidRelease? = null
    @Volatile private var verified: AndroidRelease? = null

    // 받기는 한 번에 하나만 돈다.
    private val running = AtomicBoolean(false)

    /**
     * A repeated press reopens a saved confirmation, is ignored shortly after an install request,
     * or skips the download for an already verified build. Example: the state is Ready, verified
     * holds build 412 and the release is 412, so only continueIfResumed runs.
     */
    fun start(activity: Activity, release: AndroidRelease) {
        val s = _state.value
        if (s is State.Downloading || s is State.Verifying) return
        // 설치 창 인텐트가 남아 있으면 다시 띄운다.
        confirm?.let { c ->
            if (s is State.Installing) {
                // If starting the saved intent throws, control falls through to the later checks
                // instead of returning.
                if (runCatching { activity.startActivity(c) }.isSuccess) {
                    LinkLog.i("UPDATE 설치 창 다시 띄움")
                    return
                }
            }
        }
        // 설치를 막 요청해 창이 오는 중이면 다시 누름을 무시한다.
        if (s is State.Installing && confirm == null && System.currentTimeMillis() - installStartedAt < 10_000) {
            LinkLog.i("UPDATE 설치 창 기다리는 중 — 다시 누름 무시")
            return
        }
        // 이미 받아 확인한 빌드면 다시 받지 않고 설치로 넘어간다.
        if (s is State.Ready && verified?.build == release.build) {
            continueIfResumed(); return
        }
        // compareAndSet lets only one of two near-simultaneous presses launch a download.
        if (!running.compareAndSet(false, true)) {
            LinkLog.i("UPDATE 이미 받는 중 — 다시 누름 무시")
            return
        }
        target = release
        // Reset so that NeedsPermission reports only visits to the settings screen made after this
        // download.
        askedPermission = false
        LinkLog.i("UPDATE 앱 안 업데이트 시작 ${release.version}(${release.build})")
        // The application context keeps the activity out of the long-running coroutine.
        val app = activity.applicationContext
        scope.launch {
            try {
                // A null result means check rejected the file and fetch has already set Failed. A
                // thrown error leaves the .part file in place, so the message can promise
                // resumption.
                val ready = runCatching { fetch(app, release) }.getOrElse {
                    LinkLog.i("UPDATE 받기 실패 ${it.javaClass.simpleName}: ${it.message}")
                    _state.value = State.Failed("받다가 끊겼어요. 다시 누르면 이어서 받아요.")
                    return@launch
                } ?: return@launch
                verified = release
                _state.value = State.Ready
                LinkLog.i("UPDATE 받음·확인 ${ready.length()}B")
            } finally {
                // running is cleared before continueIfResumed, so a later press is not blocked
                // while the install proceeds.
                running.set(false)
            }
            // return@launch skips this line, so it runs only after a successful fetch.
            continueIfResumed()
        }
    }

    // 설치 권한은 OS 설정 화면에서만 줄 수 있다.
    fun openPermission(activity: Activity) {
        // Set before the settings screen opens, so the next onResume reports asked=true if
        // permission is still missing.
        askedPermission = true
        LinkLog.i("UPDATE 출처 허용 화면 엶")
        runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
        }.onFailure { LinkLog.i("UPDATE 출처 허용 화면 못 엶 ${it.message}") }
    }

    // ── 설치 창 손실 보호 ─────────────────────────────────────────────────
    @Volatile private var confirm: Intent? = null
    /**
     * Holds the foreground activity. onResume sets it, and only onPause of that same activity
     * clears it.
     */
    @Volatile private var resumed: Activity? = null
    // 설치를 요청한 시각.
    @Volatile private var installStartedAt = 0L
    // 앱이 뒤에 있을 때 설치 창 인텐트가 와서 다음 onResume에 띄워야 하는지.
    @Volatile private var pendingConfirm = false

    /**
     * Adds NEW_TASK so the intent can also start from a non-activity context. With no resumed
     * activity, pendingConfirm makes onResume start it again. A start failure is reported as
     * STATUS_FAILURE, which matches none of onResult's named cases and so gets the generic failure
     * message.
     */
    fun onConfirm(context: Context, intent: Intent) {
        confirm = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val act = resumed
        pendingConfirm = act == null
        LinkLog.i("UPDATE 설치 창 ${if (act != null) "띄움" else "미룸(앱이 뒤에 있음)"}")
        runCatching { (act ?: context).startActivity(intent) }.onFailure { onResult(context, PackageInstaller.STATUS_FAILURE, it.message) }
    }

    fun onResume(activity: Activity) {
        resumed = activity
        // Only replayed while Installing, and onResult and install clear both fields, so a
        // finished confirmation never reappears.
        if (_state.value is State.Installing && pendingConfirm) {
            pendingConfirm = false
            confirm?.let { runCatching { activity.startActivity(it) } }
        }
        continueIfResumed()
    }
    /**
     * The identity check keeps a late pause from an older activity from clearing a newer one that
     * has already resumed.
     */
    fun onPause(activity: Activity) { if (resumed === activity) resumed = null }

    // 앱이 앞에 있을 때만 권한을 확인하고 설치로 넘어간다.
    private fun continueIfResumed() {
        // The check off the UI thread avoids posting when there is nothing to do. It is repeated
        // inside because the state or the activity can change before the runnable runs.
        val s = _state.value
        if (s !is State.Ready && s !is State.NeedsPermission) return
        val act = resumed ?: return
        act.runOnUiThread {
            val now = _state.value
            if (resumed !== act || (now !is State.Ready && now !is State.NeedsPermission)) return@runOnUiThread
            // Permission is read fresh each time, because the user may change it in settings;
            // coming back from settings calls onResume, which returns here.
            if (!act.packageManager.canRequestPackageInstalls()) {
                LinkLog.i("UPDATE 출처 허용 필요 다녀옴=$askedPermission")
                _state.value = State.NeedsPermission(askedPermission)
                return@runOnUiThread
            }
            val release = verified ?: return@runOnUiThread
            // Set on the UI thread before install launches, so a second call finds neither Ready
            // nor NeedsPermission and does not start a second install.
            _state.value = State.Installing
            installStartedAt = System.currentTimeMillis()
            scope.launch { install(act.applicationContext, release) }
        }
    }

    // 버린 세션이나 지난 세션의 늦은 결과는 무시한다.
    @Volatile private var sessionId: Int? = null
    private val abandoned: MutableSet<Int> = Collections.synchronizedSet(HashSet())
    /**
     * Rejects results for abandoned sessions or for a session other than the active one. Negative
     * ids pass, and so does any result when no session is active. Example: with 7 active, a result
     * for 5 returns false; after onResult clears sessionId, a late result for 7 returns true
     * unless 7 was abandoned.
     */
    fun current(session: Int): Boolean {
        val active = sessionId
        if (session >= 0 && session in abandoned) {
            LinkLog.i("UPDATE 버린 세션 결과 무시 세션=$session")
            return false
        }
        if (session >= 0 && active != null && session != active) {
            LinkLog.i("UPDATE 지난 세션 결과 무시 세션=$session 지금=$active")
            return false
        }
        return true
    }

    // ── 받기 ──────────────────────────────────────────────────────────
    // APK가 캐시에 남아 있으면 다시 받지 않고 확인만 한다.
    private fun fetch(c: Context, release: AndroidRelease): File? {
        // The file name carries the build, so a cached APK of the same build is reused but still
        // re-checked.
        val apk = c.apkFor(release.build)
        if (!apk.exists()) download(c, release, apk)
        _state.value = State.Verifying
        // A null problem means every comparison matched, and the APK is returned to start.
        val problem = check(c, release, apk) ?: return apk
        LinkLog.i("UPDATE 확인 거부 $problem")
        // The rejected file is deleted so that the next press downloads fresh bytes.
        apk.delete()
        _state.value = State.Failed(
            when (problem) {
                ApkCheck.Problem.HASH ->
                    "받은 파일이 올바르지 않아요. 다시 눌러 새로 받아 주세요."
                ApkCheck.Problem.SIGNER ->
                    "받은 파일의 서명이 지금 앱과 달라 설치하지 않았어요."
                else ->
                    "받은 파일이 이 앱의 새 버전이 아니라 설치하지 않았어요."
            },
        )
        return null
    }

    private fun download(c: Context, release: AndroidRelease, apk: File) {
        // 다른 빌드의 파일은 지우고, 이 빌드의 .part는 이어 받도록 남긴다.
        c.updateDir().listFiles()?.filter { it.name != apk.name && it.name != "${apk.name}.part" }
            ?.forEach { it.delete() }
        val part = File(apk.path + ".part")
        // 서버가 이어 받기를 거절하면 처음부터 한 번만 다시 받는다.
        var reset = false
        while (true) {
            // Example: a .part file of 5,242,880 bytes requests a range from that offset, and a
            // Write decision appends to it.
            val offset = if (part.exists()) part.length() else 0L
            val conn = (URL(release.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000; useCaches = false
                ResumeRules.rangeHeader(offset)?.let { setRequestProperty("Range", it) }
            }
            try {
                // On a partial response, Content-Length counts only the remaining bytes, which is
                // why total below adds the offset.
                val length = conn.getHeaderField("Content-Length")?.toLongOrNull()
                val decision = ResumeRules.decide(
                    offset,
                    conn.responseCode,
                    conn.getHeaderField("Content-Range"),
                    length,
                )
                when (decision) {
                    is ResumeRules.Decision.Fail -> throw IOException("HTTP ${decision.code}")
                    ResumeRules.Decision.Restart -> {
                        // A second Restart in one download throws, so a server that keeps refusing
                        // ranges cannot loop.
                        if (reset) throw IOException("이어 받기 실패")
                        part.delete()
                        reset = true
                    }
                    is ResumeRules.Decision.Write -> {
                        // Example: offset 1,000,000, no total in the decision and Content-Length
                        // 9,000,000 gives total 10,000,000. An unknown total skips this early
                        // limit, but write still enforces MAX_BYTES.
                        val total = decision.total ?: length?.plus(decision.offset)
                        if ((total ?: 0L) > MAX_BYTES) throw IOException("너무 큼 $total")
                        if (decision.offset > 0) {
                            LinkLog.i("UPDATE 이어 받기 ${decision.offset}B 부터")
                        }
                        write(conn, part, decision.offset, total)

                        break
                    }
                }
            } finally { conn.disconnect() }
        }
        // The rename happens only after write finished without a short count, so an existing APK
        // file always holds a complete download.
        if (!part.renameTo(apk)) throw IOException("파일 이름 바꾸기 실패")
    }

    private fun write(conn: HttpURLConnection, part: File, offset: Long, total: Long?) {
        // lastStep starts at -1, so the first chunk always publishes progress.
        var done = offset; var lastStep = -1L
        _state.value = State.Downloading(done, total)
        conn.inputStream.use { input ->
            FileOutputStream(part, offset > 0).use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer); if (n < 0) break
                    out.write(buffer, 0, n); done += n
                    if (done > MAX_BYTES) throw IOException("너무 큼")
                    // 진행률 1%마다(크기를 모르면 256KB마다) 상태를 올린다.
                    val step = if (total != null) done * 100 / total else done shr 18
                    if (step != lastStep) { lastStep = step; _state.value = State.Downloading(done, total) }
                }
            }
        }
        // A stream that ends early throws, leaving the .part file to resume from.
        if (total != null && done != total) throw IOException("덜 받음 $done/$total")
    }

    // ── 확인 ──────────────────────────────────────────────────────────
    // 받은 APK의 지문·패키지·버전·서명을 설치된 앱과 비교한다.
    private fun check(c: Context, release: AndroidRelease, apk: File): ApkCheck.Problem? {
        // The hash comes from the file on disk, so a cached APK is judged exactly like a fresh
        // one.
        val actual = FileInputStream(apk).use { ApkCheck.sha256Hex(it) }
        val pm = c.packageManager
        val gate = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
        // If parsing fails, the archive is null and its package, version and signers reach
        // ApkCheck.verify as null.
        val archive = runCatching {
            pm.getPackageArchiveInfo(apk.path, gate)
        }.getOrNull()
        // The installed signers go through the same hex sha256 helper, so both lists compare as
        // strings.
        val installed = pm.getPackageInfo(c.packageName, gate)
        return ApkCheck.verify(
            release,
            actual,
            archive?.packageName,
            archive?.longVersionCode,
            archive?.signers(),
            c.packageName,
            installed.signers() ?: emptyList(),
        )
    }

    /**
     * Each content signer certificate is hashed to hex. The result is null when signingInfo is
     * absent.
     */
    private fun PackageInfo.signers(): List<String>? =
        signingInfo?.apkContentsSigners?.map { sig -> ApkCheck.sha256Hex(sig.toByteArray()) }

    // ── 설치 ──────────────────────────────────────────────────────────
    private fun install(c: Context, release: AndroidRelease) {
        // Abandons any previous session, writes the APK into a new full-install session, records
        // the build and time, then commits. Any throw abandons the new session and sets Failed.
        val apk = c.apkFor(release.build)
        val installer = c.packageManager.packageInstaller
        // 앞선 세션은 버리고, 그 결과가 늦게 와도 무시하도록 적어 둔다.
        sessionId?.let { old ->
            abandoned.add(old); runCatching { installer.abandonSession(old) }
        }
        sessionId = null
        confirm = null
        pendingConfirm = false

        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(c.packageName); setSize(apk.length())
                // Asks the platform to skip user confirmation when it can. Otherwise a
                // confirmation intent still has to be shown.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val id = installer.createSession(params)
            sessionId = id
            installer.openSession(id).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                    // fsync flushes the written bytes before the stream closes and the session
                    // commits.
                    session.fsync(out)
                }
                val back = Intent(c, InstallReceiver::class.java).setPackage(c.packageName)
                // 설치 결과를 받으려면 PackageInstaller가 extra를 채울 수 있어야 한다.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                // The session id as request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT does not overwrite an older session's intent.
                val pending = PendingIntent.getBroadcast(c, id, back, flags)
                // 앱이 바뀐 뒤 onPackageReplaced가 이 설치를 알아보도록 남겨 둔다.
                c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("installingBuild", release.build).putLong("installingAt", System.currentTimeMillis()).apply()
                // The record is written before commit, so it already exists when the package is
                // replaced.
                session.commit(pending.intentSender)
            }
            val from = runCatching {
                c.packageManager.getInstallSourceInfo(c.packageName).installingPackageName
            }.getOrNull().let {
                // An installer equal to this package means the platform accepted the install
                // without a dialog.
                if (it == c.packageName) "이 앱(창 없이)" else it ?: "-"
            }
            LinkLog.i("UPDATE 설치 요청 세션=$id 지금 판 설치자=$from")
        } catch (e: Throwable) {
            LinkLog.i("UPDATE 설치 요청 실패 ${e.javaClass.simpleName}: ${e.message}")
            // sessionId is set only after createSession returns, so this abandons only a session
            // created here.
            sessionId?.let { runCatching { installer.abandonSession(it) } }
            sessionId = null
            _state.value = State.Failed("설치를 시작하지 못했어요. 다시 눌러 주세요.")
        }
    }

    // ── 마무리 ─────────────────────────────────────────────────────────
    fun onResult(context: Context, status: Int, message: String?) {
        LinkLog.i("UPDATE 설치 결과 status=$status ${message ?: ""}")
        // On this manufacturer's phones, blocked and unknown failures get a longer message with
        // settings steps.
        val samsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
        _state.value = when (status) {
            PackageInstaller.STATUS_SUCCESS -> State.Idle
            PackageInstaller.STATUS_FAILURE_BLOCKED -> State.Failed(if (samsung) SAMSUNG_BLOCKED
                else "폰 설정이 설치를 막았어요.")
            PackageInstaller.STATUS_FAILURE_ABORTED -> State.Failed("설치를 취소했어요. 다시 누르면 설치 창이 다시 떠요.")
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> State.Failed("이 폰에 설치할 수 없는 파일이에요(코드 $status).")
            PackageInstaller.STATUS_FAILURE_STORAGE -> State.Failed("폰 저장 공간이 모자라 설치하지 못했어요.")
            else -> State.Failed(if (samsung) "설치하지 못했어요. $SAMSUNG_BLOCKED"
                else "설치하지 못했어요(코드 $status).")
        }
        // Cleared on every status. After this, current accepts any id that was not abandoned.
        sessionId = null; confirm = null; pendingConfirm = false
        // 성공이면 onPackageReplaced가 기록을 읽고 지운다.
        if (status != PackageInstaller.STATUS_SUCCESS) context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("installingBuild").remove("installingAt").apply()
    }

    // 최근 15분 안에 이 앱이 요청한 설치로 바뀌었으면 앱을 다시 연다.
    fun onPackageReplaced(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 0 means no install was recorded.
        val build = prefs.getInt("installingBuild", 0)
        val start = prefs.getLong("installingAt", 0)
        prefs.edit().remove("installingBuild").remove("installingAt").apply()
        // The whole update cache is deleted on every replacement, whatever build it held.
        context.updateDir().deleteRecursively()
        if (build == 0) return
        // Example: a replacement 360,000 ms after the request counts as fresh. A clock moved
        // backwards gives a negative value, which does not.
        val fresh = System.currentTimeMillis() - start in 0..900_000
        LinkLog.i("UPDATE 업데이트됨 앱=${BuildConfig.VERSION_CODE} 요청=$build 최근=$fresh")

        // The app reopens only when the running build is at least the requested build.
        if (fresh && BuildConfig.VERSION_CODE >= build) runCatching {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            LinkLog.i("UPDATE 다시 열기 요청")
        }.onFailure { LinkLog.i("UPDATE 다시 열기 실패 ${it.message}") }
    }

    /**
     * mkdirs runs on every call, so callers can rely on the directory existing.
     */
    private fun Context.updateDir() = File(cacheDir, "update").apply { mkdirs() }
    private fun Context.apkFor(build: Int) = File(updateDir(), "Mitten-$build.apk")

    /**
     * 300 MiB, checked both against the declared total and against the bytes actually written.
     */
    private const val MAX_BYTES = 300L * 1024 * 1024
    private const val SAMSUNG_BLOCKED = "삼성 「보안 위험 자동 차단」이 켜져 있으면 설치가 막혀요. 설정 → 보안 및 개인정보 보호 → 보안 위험 자동 차단을 잠시 끈 뒤 다시 눌러 주세요."
}
