/*
 * Mirrors the phone's message store to a linked peer, doing all reading and sending on one daemon
 * worker thread. start registers a content observer on the main looper and queues an initial pass.
 * That pass sends the thread list, then up to 50 recent messages for each of the first 30 threads.
 * Each store change restarts a one-second debounce whose runnable hands delta to the worker, and
 * delta resends only changed threads and their fresh messages. Sync jobs compare the current
 * session with the one they were queued for, so stop or a new start turns pending work into a
 * no-op. contacts, search and get answer peer requests on the same worker, quoting the request id.
 */
package com.pelnefen.mitten.sms

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.pelnefen.mitten.PermConsent
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.NotifHash
import com.pelnefen.mitten.protocol.SmsContacts
import com.pelnefen.mitten.protocol.SmsContactsGet
import com.pelnefen.mitten.protocol.SmsLimits
import com.pelnefen.mitten.protocol.SmsMessage
import com.pelnefen.mitten.protocol.SmsMessages
import com.pelnefen.mitten.protocol.SmsMessagesGet
import com.pelnefen.mitten.protocol.SmsSearch
import com.pelnefen.mitten.protocol.SmsSearchResult
import com.pelnefen.mitten.protocol.SmsThread
import com.pelnefen.mitten.protocol.SmsThreads
import java.util.concurrent.Executors

/**
 * 문자 동기화.
 *
 * 처음엔 대화 목록(sms.threads)과 최근 대화마다 최근 글(sms.messages)을 보내고,
 * 이후엔 문자 저장소 변화를 지켜보다 바뀐 대화와 새 글만 다시 보낸다.
 */
object SmsSync {

    private const val PREFS = "sms"
    private const val ENABLED = "history"

    /**
     * A single thread runs every job in submission order, so the Session maps are only mutated
     * from here. Daemon status keeps it from holding the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sms-sync").apply { isDaemon = true }
    }
    /**
     * The observer callback and the debounce runnable run on this main-looper handler; store reads
     * never do.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Volatile because start and stop write it on the caller's thread while worker jobs and the
     * main-thread runnable read it.
     */
    @Volatile private var session: Session? = null

    private class Session(
        val context: Context,
        val send: (Envelope, String, List<String>) -> Unit
    ) {
        /** 마지막으로 보낸 대화별 상태 — 다음 갱신은 바뀐 대화만 담는다. */
        val sent = HashMap<Long, SmsThread>()
        /** 대화별로 보낸 글 id(최근 200개까지). */
        val ids = HashMap<Long, LinkedHashSet<String>>()
        /** 저장소 종류별로 지금까지 본 가장 큰 id([SmsLimits.fresh] 에 쓴다). */
        val seenMax = HashMap<Char, Long>()
        /**
         * Kept so stop can unregister the exact instance that was registered.
         */
        var observer: ContentObserver? = null
        /** 디바운스 뒤 도는 갱신 — 이 세션이 아직 살아 있을 때만. */
        val flush = Runnable { worker.execute { if (session === this) delta(this) } }

        /** 보낸 글 id를 기록한다: 대화당 최근 200개만 남긴다. */
        fun mark(page: SmsMessages) {
            val set = ids.getOrPut(page.thread) { LinkedHashSet() }
            set.addAll(page.messages.map { it.id })
            // LinkedHashSet keeps insertion order, so removing from the iterator's front drops the
            // oldest ids. For example, 180 held plus 50 new distinct ids gives 230, so 30 are
            // dropped; duplicates add nothing.
            var drop = set.size - SmsLimits.KNOWN_MAX
            if (drop > 0) {
                val it = set.iterator()
                while (drop-- > 0) { it.next(); it.remove() }
            }
        }

        /** 글 id에서 저장소 종류별 최대값을 올린다. */
        fun see(messages: List<SmsMessage>) {
            for (message in messages) {
                // Ids that storeId cannot decode are skipped, and the kind character keeps ids
                // from different stores from being compared.
                val (kind, raw) = SmsLimits.storeId(message.id) ?: continue
                // A kind never seen starts at Long.MIN_VALUE, so its first id is always recorded.
                if (raw > (seenMax[kind] ?: Long.MIN_VALUE)) seenMax[kind] = raw
            }
        }
    }

    /**
     * Defaults to on when the flag was never written.
     */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, on).apply()
        // Re-runs initial with the new setting; when turned off, the peer receives a list with
        // allowed = false.
        session?.let { s -> worker.execute { if (session === s) initial(s) } }
    }

    /** 권한·설정·동의가 모두 켜졌을 때만 참. */
    fun active(context: Context): Boolean =
        PermConsent.allowed(
            context, "sms",
            SmsReader.allowed(context) && enabled(context)
        )

    /** 로그에 대화 번호 대신 쓰는 해시. */
    fun t(thread: Long): String = NotifHash.k("sms:$thread")

    /**
     * 연결이 살아났다.
     *
     * @param send 봉투·로그 문구·아바타 목록을 받아 보내는 함수.
     */
    fun start(context: Context, send: (Envelope, String, List<String>) -> Unit) {
        // Stopping first unregisters any earlier observer and makes that session's queued jobs
        // fail their identity check.
        stop()
        // The application context is held, so the session never pins a shorter-lived context.
        val s = Session(context.applicationContext, send)
        session = s
        val observer = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                // Restarting the delay on every change means bursts of writes collapse into one
                // refresh.
                main.removeCallbacks(s.flush)
                main.postDelayed(s.flush, DEBOUNCE_MS)
            }
        }
        s.observer = observer
        // SMS·MMS 저장소와 RCS 메시지 표를 함께 지켜본다.
        runCatching {
            s.context.contentResolver.registerContentObserver(
                Uri.parse("content://mms-sms/"), true, observer
            )
        }.onFailure { LinkLog.i("SMS 지켜보기 실패 ${it.javaClass.simpleName}") }
        runCatching {
            s.context.contentResolver.registerContentObserver(SmsReader.IM, true, observer)
        }.onFailure { LinkLog.i("SMS RCS 지켜보기 실패 ${it.javaClass.simpleName}") }
        // The first full send runs on the worker, not on the caller's thread.
        worker.execute { if (session === s) initial(s) }
    }

    fun stop() {
        val s = session ?: return
        // Clearing the field first makes in-flight jobs stop at their next check. A flush already
        // handed to the worker also exits there.
        session = null
        main.removeCallbacks(s.flush)
        s.observer?.let { runCatching { s.context.contentResolver.unregisterContentObserver(it) } }
    }

    /** 처음 목록 — 대화 목록과 최근 대화들의 글을 보낸다. */
    private fun initial(s: Session) {
        // seenMax is not cleared, so the per-store maxima keep growing across passes.
        s.sent.clear()
        s.ids.clear()
        if (!active(s.context)) {
            LinkLog.i(
                "SMS 목록 안 보냄 권한=${SmsReader.allowed(s.context)} 켬=${enabled(s.context)}" +
                    " 동의=${!PermConsent.needsCard(s.context, "sms")}"
            )
            // Tells the peer the list is unavailable; nothing is read from the store.
            s.send(
                Envelope.of(
                    "sms.threads",
                    SmsThreads.serializer(),
                    SmsThreads(allowed = false)
                ),
                "SMS 목록", emptyList()
            )
            return
        }
        // Maxima are read before the thread list.
        val seen = SmsReader.maxIds(s.context)
        val threads = runCatching { SmsReader.threads(s.context) }
            .getOrElse {
                LinkLog.i("SMS 목록 못 읽음 ${it.javaClass.simpleName}")
                // Nothing is sent and sent stays empty, so the next delta treats every thread as
                // changed.
                return
            }
        // This snapshot is the baseline the next delta compares against.
        for (t in threads) s.sent[t.id] = t
        s.seenMax.putAll(seen)
        val rc = SmsReader.lastRcs
        LinkLog.i(
            if (rc == null) "SMS RCS 없음"
            else "SMS RCS n=${rc.rows} 대화=${rc.threads} 더함=${rc.added}"
        )
        s.send(
            Envelope.of(
                "sms.threads",
                SmsThreads.serializer(),
                SmsThreads(
                    true,
                    threads,
                    true,
                    SmsReader.defaultPackage(s.context),
                    SmsSender.active(s.context)
                )
            ),
            "SMS 목록 n=${threads.size}",
            threads.mapNotNull { it.avatar }
        )
        // 앞쪽 30개 대화만 글을 함께 보낸다.
        for (t in threads.take(SmsLimits.INITIAL_THREADS)) {
            // 세션이 바뀌면 곧장 멈춘다.
            if (session !== s) return
            // A thread whose messages fail to load is skipped; group is true when it has more than
            // one address.
            val page = runCatching {
                SmsReader.messages(
                    s.context, t.id, before = null, limit = SmsLimits.PAGE, group = t.addresses.size > 1
                )
            }.getOrNull() ?: continue
            // Ids are recorded before sending, so a later delta does not repeat these messages.
            s.mark(page)
            s.send(
                Envelope.of("sms.messages", SmsMessages.serializer(), page),
                "SMS 쪽 t=${t(t.id)} n=${page.messages.size}", emptyList()
            )
        }
    }

    /** 바뀐 대화만 한 묶음으로 보내고, 새 글은 그 뒤에 이어 보낸다. */
    private fun delta(s: Session) {
        // When inactive, it returns without touching stored state.
        if (!active(s.context)) return  // 권한이 걷힌 뒤엔 보내지 않는다
        val cur = runCatching { SmsReader.threads(s.context) }.getOrNull() ?: return
        // Threads missing from the store are not reported; new threads have no entry and count as
        // changed.
        val changed = cur.filter { s.sent[it.id] != it }
        if (changed.isEmpty()) return
        // 상태를 덮기 전에 대화마다 이전 날짜를 잡아 둔다 — 새 글을 가릴 때 쓴다.
        val lastDate = HashMap<Long, Long?>(maxOf(changed.size, 16)).apply {
            for (t in changed) put(t.id, s.sent[t.id]?.date)
        }
        for (t in changed) s.sent[t.id] = t
        s.send(
            Envelope.of(
                "sms.threads",
                SmsThreads.serializer(),
                SmsThreads(
                    true,
                    changed,
                    false,
                    canSend = SmsSender.active(s.context)
                )
            ),
            "SMS 바뀜 대화=${changed.size}",
            changed.mapNotNull { it.avatar }
        )
        // This snapshot is taken before the loop, so see() updates made inside it do not affect
        // later threads in the same pass.
        val seen = s.seenMax.toMap()
        var sent = 0
        for (t in changed) {
            val page = runCatching {
                SmsReader.messages(s.context, t.id, before = null, limit = SmsLimits.PAGE, group = t.addresses.size > 1)
            }.getOrNull() ?: continue
            val prev = lastDate[t.id]
            // Freshness is decided from the ids already sent, the previous date and the snapshot.
            val fresh = SmsLimits.fresh(page.messages, s.ids[t.id] ?: emptySet(), prev, seen)
            // 본 글은 새 글이 없어도 최대 id에 반영한다.
            s.see(page.messages)
            if (fresh.isEmpty()) continue
            // Only the fresh messages are recorded and sent, with more forced to false.
            s.mark(page.copy(messages = fresh, more = false))
            sent += fresh.size
            s.send(
                Envelope.of("sms.messages", SmsMessages.serializer(), page.copy(messages = fresh, more = false)),
                "SMS 새 글 t=${t(t.id)} n=${fresh.size}", emptyList()
            )
        }
        if (sent > 0) LinkLog.i("SMS 바뀜 새글=$sent")
    }

    /** 연락처 후보 요청에 답한다. */
    fun contacts(context: Context, control: Control, m: Envelope) {
        val app = context.applicationContext
        worker.execute {
            // A body that fails to parse is dropped with no reply.
            val req = runCatching { m.body(SmsContactsGet.serializer()) }.getOrNull() ?: return@execute
            // This does not check active; the result's own allowed flag reports permission.
            val result = SmsReader.contacts(app, req.query, req.limit)
            LinkLog.i(
                "SMS 연락처 찾기 len=${req.query.length} n=${result.items.size}" +
                    (if (result.allowed) "" else " 권한 없음")
            )
            // A failed reply is ignored.
            runCatching { control.send("sms.contacts", SmsContacts.serializer(), result, re = m.id) }
        }
    }

    /** 문자 검색 요청에 답한다. */
    fun search(context: Context, control: Control, m: Envelope) {
        val app = context.applicationContext
        worker.execute {
            val req = runCatching { m.body(SmsSearch.serializer()) }.getOrNull() ?: return@execute
            val t0 = System.currentTimeMillis()
            // A failed search becomes an empty result, and copy puts the request's query back.
            val result = if (active(app)) {
                runCatching { SmsReader.search(app, req.query, req.limit) }
                    .onFailure { LinkLog.i("SMS 검색 실패 ${it.javaClass.simpleName}") }
                    .getOrElse { SmsSearchResult(query = req.query) }
                    // 응답의 검색어는 요청 그대로 돌려준다.
                    .copy(query = req.query)
            } else SmsSearchResult(query = req.query, allowed = false)
            LinkLog.i(
                "SMS 검색 q=len${req.query.trim().length} n=${result.items.size} " +
                    "ms=${System.currentTimeMillis() - t0}" +
                    (if (result.allowed) "" else " 권한 없음")
            )
            runCatching { control.send("sms.search.result", SmsSearchResult.serializer(), result, re = m.id) }
        }
    }

    /** 한 대화의 이전 글 요청에 답한다. */
    fun get(context: Context, control: Control, m: Envelope) {
        val app = context.applicationContext
        worker.execute {
            val req = runCatching { m.body(SmsMessagesGet.serializer()) }.getOrNull() ?: return@execute
            val page = if (active(app)) {
                runCatching {
                    // Group status comes from the cached thread when the session has one,
                    // otherwise it is queried from the store.
                    val group = session?.sent?.get(req.thread)?.let { it.addresses.size > 1 }
                        ?: SmsReader.isGroup(app, req.thread)
                    SmsReader.messages(app, req.thread, req.before, req.limit, group, req.until)
                }
                    .onFailure { LinkLog.i("SMS 쪽 못 읽음 t=${t(req.thread)} ${it.javaClass.simpleName}") }
                    .getOrDefault(SmsMessages(thread = req.thread, messages = emptyList()))
            } else SmsMessages(thread = req.thread, messages = emptyList())
            // Records the returned ids in the live session, if any; an empty page adds nothing.
            session?.mark(page)
            LinkLog.i(
                "SMS 이전 쪽 t=${t(req.thread)} n=${page.messages.size} more=${page.more}" +
                    if (req.until != null) " 이동" else ""
            )
            runCatching { control.send("sms.messages", SmsMessages.serializer(), page, re = m.id) }
        }
    }

    /**
     * Quiet period after the last store change before delta runs.
     */
    private const val DEBOUNCE_MS = 1_000L
}
