package com.pelnefen.mitten.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.core.net.toUri
import com.pelnefen.mitten.PermConsent
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.notif.Avatars
import com.pelnefen.mitten.protocol.NotifHash
import com.pelnefen.mitten.protocol.NotifPosted
import com.pelnefen.mitten.protocol.NotifRules
import com.pelnefen.mitten.protocol.RcsText
import com.pelnefen.mitten.protocol.SmsAddress
import com.pelnefen.mitten.protocol.SmsContact
import com.pelnefen.mitten.protocol.SmsContacts
import com.pelnefen.mitten.protocol.SmsLimits
import com.pelnefen.mitten.protocol.SmsMessage
import com.pelnefen.mitten.protocol.SmsMessages
import com.pelnefen.mitten.protocol.SmsSearchHit
import com.pelnefen.mitten.protocol.SmsSearchResult
import com.pelnefen.mitten.protocol.SmsThread

/** 读取短信、彩信与 RCS（content://im）内容。 */
object SmsReader {
    /**
     * simple=true selects the conversation rows that carry recipient_ids, snippet, date and unread
     * columns. Every thread and group lookup here reads those columns.
     */
    private val CONVERSATIONS = "content://mms-sms/conversations?simple=true".toUri()
    private val CANONICAL = "content://mms-sms/canonical-addresses".toUri()

    /**
     * Gates only threadOf(); the other public readers query the providers without checking this
     * permission themselves.
     */
    fun allowed(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_SMS) ==
                PackageManager.PERMISSION_GRANTED

    /** 当前系统默认短信 App 包名；拿不到时为 null。 */
    fun defaultPackage(context: Context): String? =
        runCatching { Telephony.Sms.getDefaultSmsPackage(context) }.getOrNull()

    /** 各表当前最大 _id；查不到的表不出现在结果里。 */
    fun maxIds(context: Context): Map<Char, Long> =
        buildMap {
            // Each table is queried separately inside its own runCatching, so a provider that
            // throws or returns no rows just leaves its key out of the map. For example, an
            // unreadable im/ft yields only 's', 'm' and 'r'.
            listOf('s' to SMS, 'm' to MMS, 'r' to IM_CHAT, 'f' to IM_FT).forEach { (k, u) ->
                runCatching {
                    context.contentResolver.query(u, arrayOf("_id"),
                        null, null, "_id DESC")?.use { if (it.moveToFirst()) put(k, it.getLong(0)) }
                }
            }
        }

    /** 最近一轮 RCS 读取统计：扫描行数、会话数、补入的会话数。 */
    class RcsStats(val rows: Int, val threads: Int, val added: Int)

    /**
     * Written by rcsLatest() and then rewritten by threads() with the patched count. Another
     * thread may read it while threads() is still between those two writes.
     */
    @Volatile
    var lastRcs: RcsStats? = null
        private set

    /** RCS provider 调用失败时返回 null，失败只记一次日志。 */
    private fun <T> rcs(what: String, block: () -> T?): T? =
        runCatching(block).getOrElse { e ->
            if (!rcsFailLogged) {
                // The flag is never cleared, so only the first RCS failure in the process is
                // logged. Later failures return null silently.
                rcsFailLogged = true
                LinkLog.i("$what ${e.javaClass.simpleName}")
            }
            null
        }

    @Volatile
    private var rcsFailLogged = false

    /**
     * Per-thread summary of the newest RCS activity. unread counts incoming unread rows among the
     * scanned rows, not across the whole thread.
     */
    private class RcsLatest(
        val date: Long,
        val snippet: String?,
        val unread: Int,
        val recipients: List<String>,
    )

    /** 按 thread 汇总 im/chat 与 im/ft 最近 RCS_SCAN 行里的最新行；im/chat 不可读时返回 null。 */
    private fun rcsLatest(context: Context): Map<Long, RcsLatest>? {
        /**
         * Mutable accumulator. recipients come from the first row seen for a thread, which is its
         * newest im/chat row when im/chat has one.
         */
        class Acc(var date: Long, var snippet: String?, var unread: Int, val recipients: List<String>)
        val by = HashMap<Long, Acc>(); var rows = 0
        /**
         * The snippet is a lambda, so body conversion runs only when a row becomes the newest for
         * its thread. Unread counts every matching row, whatever its date.
         */
        fun take(id: Long, date: Long, snippet: () -> String?, unread: Boolean, recipients: String?) {
            rows++
            by[id]?.let { if (date > it.date) { it.date = date; it.snippet = snippet() }; if (unread) it.unread++ }
                ?: Acc(date, snippet(), if (unread) 1 else 0, recipientsOf(recipients)).also { by[id] = it }
        }
        /**
         * Both queries sort date DESC and stop after RCS_SCAN rows, so threads with only older
         * activity do not appear in the map at all.
         */
        rcs("chat") {
            context.contentResolver.query(IM_CHAT, arrayOf("thread_id", "date", "type",
                "read", "body", "content_type", "recipients"), "hidden=0", null,
                "date DESC")?.use { c ->
                var n = 0
                while (n < RCS_SCAN && c.moveToNext()) {
                    n++
                    take(c.getLong(0), c.getLong(1), { RcsText.of(c.getString(5), c.getString(4)) },
                        c.getInt(2) == 1 && c.getInt(3) == 0, c.getString(6))
                }
                // A non-null result marks im/chat as readable. That is what lets the im/ft pass
                // run and the map be returned.
                true
            }
        }?.also {
            // File rows can be newer than chat rows for the same thread. take() then replaces the
            // date and snippet. Image and video files give an empty snippet, which clipSnippet()
            // later turns into null.
            rcs<Unit>("") { // 文件侧
                context.contentResolver.query(IM_FT, arrayOf("thread_id", "date", "type",
                    "read", "content_type", "file_name", "recipients"), "hidden=0", null,
                    "date DESC")?.use { c ->
                    var n = 0
                    while (n < RCS_SCAN && c.moveToNext()) {
                        n++
                        take(c.getLong(0), c.getLong(1),
                            { ftText(c.getString(4), c.getString(5)).ifEmpty { "" } },
                            c.getInt(2) == 1 && c.getInt(3) == 0, c.getString(6))
                    }
                }
            }
        } ?: run { lastRcs = null; return null }
        /**
         * added is 0 here; threads() fills it in once it knows how many RCS-only threads it
         * patched in.
         */
        lastRcs = RcsStats(rows, by.size, 0)
        /**
         * Example: chat row at 100 with body "hi", then file row at 150 named "a.pdf", same thread
         * → date 150, snippet "a.pdf".
         */
        return by.mapValues { (_, a) ->
            RcsLatest(a.date, clipSnippet(a.snippet), a.unread, a.recipients)
        }
    }

    /**
     * Blank or null snippets become null, so a thread with an image-only latest row shows no
     * snippet rather than an empty one.
     */
    private fun clipSnippet(snippet: String?) = snippet?.takeIf { it.isNotBlank() }?.let {
        NotifRules.clip(it, SmsLimits.SNIPPET_MAX)
    }
    /**
     * Tokens that are not numbers are dropped, so "12  x 15" split on space gives [12, 15].
     */
    private fun parseIds(s: String, vararg delims: Char): List<Long> =
        s.split(*delims).mapNotNull { it.toLongOrNull() }
    /** 收件人以 `;` 或 `,` 分隔。 */
    private fun recipientsOf(s: String?) =
        s.orEmpty().split(';', ',').map { it.trim() }.filter { it.isNotEmpty() }
    /**
     * Images and videos have no text, only a type. Other files show their name, or "" when the
     * name is null. Example: ("application/pdf", "a.pdf") → "a.pdf"; ("image/png", "p.png") → "".
     */
    private fun ftText(type: String?, name: String?) =
        if (type.orEmpty().startsWith("image/") || type.orEmpty().startsWith("video/")) ""
        else name ?: ""

    /** RCS 会话最新一行的收件人；没有时为 null。 */
    private fun rcsRecipients(context: Context, thread: Long): List<String>? =
        rcs("recipients") {
            // Takes the newest chat row for the thread, including hidden rows, since no hidden
            // filter is applied here.
            context.contentResolver.query(IM_CHAT, arrayOf("recipients"), "thread_id=?",
                arrayOf(thread.toString()), "date DESC")?.use {
                // Example: "a; b,,c" → [a, b, c]. An empty list is turned into null so callers
                // fall through to their own default.
                if (it.moveToFirst()) recipientsOf(it.getString(0)).ifEmpty { null } else null
            }
        }

    /** 先看会话的 recipient_ids，拿不到再看 RCS 收件人数。 */
    fun isGroup(context: Context, thread: Long): Boolean =
        runCatching {
            // The runCatching result is null when the query fails, the cursor is null or the row
            // is missing. Only then is the RCS recipient count consulted, and the answer is false
            // if that is missing too.
            context.contentResolver.query(CONVERSATIONS, arrayOf("recipient_ids"),
                "_id=?", arrayOf(thread.toString()), null)?.use {
                // recipient_ids is space separated, so "12 15" → 2 parts → group, and "12" →
                // single.
                if (it.moveToFirst()) it.getString(0).orEmpty().trim().split(' ').size > 1 else null
            }
        }.getOrNull() ?: rcsRecipients(context, thread)?.let { it.size > 1 } ?: false

    /** 会话的地址列表；会话行拿不到时退回 RCS 收件人。 */
    fun addresses(context: Context, thread: Long): List<String>? {
        // A present but empty recipient_ids gives an empty list, not null, so the RCS fallback is
        // only used when the conversation row itself cannot be read.
        val ids = runCatching {
            context.contentResolver.query(CONVERSATIONS, arrayOf("recipient_ids"),
                "_id=?", arrayOf(thread.toString()), null)?.use {
                if (it.moveToFirst()) parseIds(it.getString(0).orEmpty().trim(), ' ') else null
            }
        }.getOrNull() ?: return rcsRecipients(context, thread)
        // Ids with no canonical address are dropped. The remaining addresses keep the order of
        // recipient_ids.
        val map = canonical(context, ids.toSet())
        return ids.mapNotNull { map[it] }
    }

    /** 按查询在通讯录里找电话号码，按号码数字去重。 */
    fun contacts(context: Context, query: String, limit: Int): SmsContacts {
        // Without consent or permission the result says not allowed. A blank query returns allowed
        // with no rows and no provider call.
        if (!contactsAllowed(context)) return SmsContacts(false, query)
        val q = query.trim(); if (q.isEmpty()) return SmsContacts(true, query)
        val out = ArrayList<SmsContact>(); val keys = HashSet<String>()
        val uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
            Uri.encode(q))
        val cols = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL)
        // Any provider failure is logged by exception class, and whatever rows were collected
        // before it are still returned.
        runCatching { context.contentResolver.query(uri, cols, null, null, null)?.use { c ->
            while (out.size < limit.coerceIn(1, SmsLimits.CONTACTS) && c.moveToNext()) {
                // Rows with a blank name or number are skipped and do not count toward the limit.
                val name = c.getString(0)?.takeIf { it.isNotBlank() } ?: continue
                val number = c.getString(1)?.takeIf { it.isNotBlank() } ?: continue
                // Dedup key is digits only, so "(12) 34-5" and "12345" count as the same number.
                // The first row wins.
                val key = number.filter(Char::isDigit); if (!keys.add(key)) continue
                val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    context.resources, c.getInt(2), c.getString(3))?.toString()?.takeIf { it.isNotBlank() }
                out += SmsContact(name, number, label)
            }
        } }.onFailure { LinkLog.i(it.javaClass.simpleName) }
        return SmsContacts(true, query, out)
    }

    /**
     * Reading contacts needs both the runtime grant and PermConsent agreeing under the "sms" key.
     */
    private fun contactsAllowed(context: Context): Boolean =
        PermConsent.allowed(context, "sms", context.checkSelfPermission(
            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)

    /** canonical-addresses：id → 地址，400 个一批。 */
    private fun canonical(context: Context, ids: Set<Long>): Map<Long, String> =
        buildMap {
            // Ids go inline in an IN list, 400 per query, so 900 ids cost three queries. Null
            // addresses are skipped, so missing ids simply have no key.
            for (chunk in ids.chunked(400)) {
                context.contentResolver.query(CANONICAL, arrayOf("_id",
                    Telephony.Mms.Addr.ADDRESS), "_id IN (${chunk.joinToString(",")})",
                    null, null)?.use { c ->
                    while (c.moveToNext()) c.getString(1)?.let { put(c.getLong(0), it) }
                }
            }
        }

    private val SMS = Telephony.Sms.CONTENT_URI
    private val MMS = Telephony.Mms.CONTENT_URI

    /**
     * Public root of the RCS provider. Only the chat and ft tables below it are read here.
     */
    val IM = "content://im/".toUri()
    private val IM_CHAT = "content://im/chat".toUri()
    private val IM_FT = "content://im/ft".toUri()

    /** 会话列表，新到旧。有 RCS 时用每个 thread 最新的 RCS 行更新日期、未读与摘要，
     *  并补入只在 RCS 里出现的会话。 */
    fun threads(context: Context, limit: Int = SmsLimits.THREADS_MAX,
                contacts: Contacts = Contacts(context)): List<SmsThread> {
        // Conversation rows newest first. The limit counts only rows kept, so rows with empty
        // recipient_ids do not use up the limit.
        var raw = mutableListOf<Raw>()
        context.contentResolver.query(CONVERSATIONS, null, null, null, "date DESC")?.use { c ->
            val iId = c.getColumnIndex("_id")
            val iDate = c.getColumnIndex("date")
            val iIds = c.getColumnIndex("recipient_ids")
            val iSnip = c.getColumnIndex("snippet")
            val iUnread = c.getColumnIndex("unread_count")
            val iRead = c.getColumnIndex(Telephony.BaseMmsColumns.READ)
            // Column indexes may be -1 when the provider lacks a column; snippet and the read
            // fallback are guarded, while id, date and recipient_ids are assumed present.
            while (raw.size < limit && c.moveToNext()) {
                val ids = parseIds(c.getString(iIds) ?: "", ' ')
                if (ids.isEmpty()) continue
                // Prefers unread_count. Without it, an unread row counts as 1 and a read row as 0.
                val unread = when {
                    iUnread >= 0 -> c.getInt(iUnread)
                    iRead >= 0 && c.getInt(iRead) == 0 -> 1
                    else -> 0
                }
                raw += Raw(c.getLong(iId), ids, c.getLong(iDate), unread,
                    if (iSnip >= 0) c.getString(iSnip) else null)
            }
        }

        // When im/chat cannot be read, the plain mms-sms list is returned unchanged and lastRcs is
        // already null.
        val latest = rcsLatest(context) ?: return buildThreads(context, raw, contacts, emptyMap())

        // RCS-only threads are ones present in the RCS summary but absent from the first limit
        // conversation rows. That can include threads that exist in mms-sms but were cut off by
        // the limit.
        val baseIds = raw.mapTo(HashSet(), Raw::id)
        val rcsOnly = latest.keys.filterNot(baseIds::contains)
        // 只在 RCS 里出现的会话：先去 mms-sms 补会话行，补不到再用 RCS 收件人
        val rcsRaw = HashMap<Long, Raw>()
        // Batch lookup of those threads in mms-sms, 400 ids at a time. A failing batch is skipped,
        // and those threads fall to the recipient-based path below.
        for (chunk in rcsOnly.chunked(400)) {
            runCatching { context.contentResolver.query(CONVERSATIONS, null,
                "_id IN (${chunk.joinToString(",")})", null, null)?.use { c ->
                val iId = c.getColumnIndex("_id")
                val iIds = c.getColumnIndex("recipient_ids")
                val iDate = c.getColumnIndex("date")
                val iUnread = c.getColumnIndex("unread_count")
                val iRead = c.getColumnIndex(Telephony.BaseMmsColumns.READ)
                while (c.moveToNext()) {
                    val unread = when {
                        iUnread >= 0 -> c.getInt(iUnread)
                        iRead >= 0 && c.getInt(iRead) == 0 -> 1
                        else -> 0
                    }
                    val ids = parseIds(c.getString(iIds) ?: "", ' ')
                    // Snippet is left null here; the RCS snippet supplies it during the merge if
                    // the RCS row is newer.
                    if (ids.isNotEmpty()) c.getLong(iId).let { id -> rcsRaw[id] = Raw(id,
                        ids, if (iDate >= 0) c.getLong(iDate) else 0, unread, null) }
                }
            } }
        }
        // Base rows come first, then RCS-only rows found in mms-sms. Each of them is merged with
        // its RCS summary when one exists.
        val merged = ArrayList<Raw>(raw.size + rcsOnly.size)
        var patched = 0
        // Merge example: row date 100, unread 2, snippet "a" with RCS date 150, unread 1, snippet
        // "b" → date 150, unread 3, snippet "b". Equal dates keep the row's snippet.
        for (row in raw + rcsOnly.mapNotNull(rcsRaw::get)) {
            val latest = latest[row.id]
            // Only threads that came from the RCS-only lookup count as patched; base rows updated
            // by RCS do not.
            if (latest == null) merged += row else {
                if (row.id !in baseIds) patched++
                merged += Raw(row.id, row.recipients,
                    maxOf(row.date, latest.date), row.unread + latest.unread,
                    if (latest.date > row.date) latest.snippet else row.snippet)
            }
        }
        // Threads with no mms-sms row at all are built from RCS recipient strings. augment carries
        // those strings to buildThreads() in place of canonical ids.
        val augment = HashMap<Long, List<String>>()
        for (id in rcsOnly) {
            if (id in rcsRaw) continue
            val live = latest.getValue(id)
            // Without any recipients such a thread cannot be addressed, so it is dropped.
            if (live.recipients.isEmpty()) continue
            augment[id] = live.recipients
            merged += Raw(id, emptyList(), live.date, live.unread, live.snippet)
            patched++
        }
        // The merged list is re-sorted because RCS dates can move threads. Truncating to limit
        // afterwards can push base rows out.
        if (merged.size > 1) merged.sortByDescending { it.date }
        raw = ArrayList(merged.take(limit))
        // Keeps rows and threads from rcsLatest() and records how many threads came from RCS.
        lastRcs = lastRcs?.let { RcsStats(it.rows, it.threads, patched) }

        return buildThreads(context, raw, contacts, augment)
    }

    private fun buildThreads(
        context: Context,
        raw: List<Raw>,
        contacts: Contacts,
        augment: Map<Long, List<String>>,
    ): List<SmsThread> {
        // All address ids across rows are resolved in one batched canonical() pass rather than per
        // thread.
        val addrIds = HashSet<Long>().apply { for (r in raw) addAll(r.recipients) }
        val map = canonical(context, addrIds)
        // Augmented threads use their RCS strings directly. Others map ids through canonical(),
        // and unknown ids disappear.
        return raw.map { r ->
            val addrs = (augment[r.id] ?: r.recipients.mapNotNull { map[it] })
                .map { SmsAddress(it, contacts.name(it)) }
            SmsThread(
                id = r.id,
                addresses = addrs,
                date = r.date,
                unread = r.unread,
                snippet = clipSnippet(r.snippet),
                // 只有单个对端时才带头像
                avatar = addrs.singleOrNull()?.let { contacts.avatar(it.number) },
            )
        }
    }

    /** 按号码查联系人名称与头像，结果缓存。 */
    class Contacts(private val context: Context) {
        /**
         * Checked once per instance, so a permission change only takes effect for a new Contacts.
         */
        private val allowed = contactsAllowed(context)
        /**
         * Misses are cached too, as null to null, so each number is looked up at most once per
         * instance.
         */
        private val cache = HashMap<String, Pair<String?, String?>>() // 号码 → 名称, 头像 uri
        fun name(number: String) = lookup(number).first
        fun avatar(number: String) = lookup(number).second?.let { Avatars.hash(context,
            Icon.createWithContentUri(it)) }
        private fun lookup(number: String): Pair<String?, String?> {
            // Blank numbers and denied access return nothing without touching the cache.
            if (!allowed || number.isBlank()) return null to null
            // Cache key is the raw number string, so differently formatted forms of one number are
            // looked up separately.
            return cache.getOrPut(number) {
                runCatching {
                    val u = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
                    context.contentResolver.query(u, arrayOf(
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI),
                        null, null, null)?.use {
                        // First match only. A failed query or no match caches null to null.
                        if (it.moveToFirst()) it.getString(0) to it.getString(1) else null
                    }
                }.getOrNull() ?: (null to null)
            }
        }
    }

    /** 每个表各自一份：无 until 时最多 page 行；有 until 时最多 501 行，其中早于 until 的最多 page 行。 */
    private class Quota(private val page: Int, private val until: Long?) {
        /**
         * n counts rows taken; older counts rows before until that were offered, including the one
         * rejected.
         */
        private var n = 0
        private var older = 0
        fun take(time: Long): Boolean {
            // Without until this is a plain cap: page 21 lets rows 1 to 21 through and rejects the
            // 22nd.
            if (until == null) return n++ < page
            // Fixed ceiling of 501 taken rows once until is set, whatever page is.
            if (n >= 501) return false
            // Example with page 21: the 1st older row sees older=0 and passes, and the 22nd sees
            // 21 and is rejected. Rows at or after until pass this check freely.
            if (time < until && older++ >= page) return false
            n++
            return true
        }
    }

    fun messages(context: Context, thread: Long, before: Long?,
                 limit: Int, group: Boolean, until: Long? = null): SmsMessages {
        // One row more than the requested limit is allowed per table. Each table builds its own
        // Quota from this factory.
        val page = limit.coerceIn(1, SmsLimits.PAGE) + 1
        val quota = { Quota(page, until) }
        val out = ArrayList<SmsMessage>()
        // thread_id and the optional before are bound parameters, and type 3 rows are excluded.
        // The before argument is only added when the clause is.
        context.contentResolver.query(SMS, arrayOf("_id", Telephony.Sms.DATE,
            Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.ADDRESS),
            "thread_id=? AND type<>3" + if (before != null) " AND date<?" else "",
            arrayOf(thread.toString(), *listOfNotNull(before?.toString()).toTypedArray()),
            "${Telephony.Sms.DATE} DESC"
        )?.use { c ->
            val q = quota()
            // take() runs only after moveToNext() succeeds, so the quota never counts a missing
            // row.
            while (c.moveToNext() && q.take(c.getLong(1))) out += SmsMessage(
                id = "s${c.getLong(0)}", time = c.getLong(1), text = c.getString(2) ?: "",
                mine = c.getInt(3) != Telephony.Sms.MESSAGE_TYPE_INBOX,
                sender = if (group && c.getInt(3) == Telephony.Sms.MESSAGE_TYPE_INBOX) c.getString(4) else null)
        }
        // MMS dates are seconds, so before is rounded up to whole seconds. For example,
        // 1_700_000_000_500 ms → 1_700_000_001.
        context.contentResolver.query(MMS,
            arrayOf("_id", Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX),
            "${Telephony.Mms.THREAD_ID}=? AND ${Telephony.Mms.MESSAGE_BOX}<>${Telephony.Mms.MESSAGE_BOX_DRAFTS}" +
                    if (before != null) " AND ${Telephony.Mms.DATE}<?" else "",
            arrayOf(thread.toString(), *listOfNotNull(before?.let { ((it + 999) / 1000).toString() }).toTypedArray()),
            "${Telephony.Mms.DATE} DESC"
        )?.use { c ->
            val q = quota()
            while (c.moveToNext()) {
                // Seconds are multiplied to milliseconds so MMS rows sort and compare with SMS and
                // RCS times.
                val id = c.getLong(0); val date = c.getLong(1) * 1000 // 彩信日期以秒计，换成毫秒
                if (before != null && date >= before) continue // 按秒取整的条件会放进同一秒内较晚的行
                if (!q.take(date)) break // 超出配额即停，省去多余的 part 查询
                val (text, image) = mmsParts(context, id)
                out += SmsMessage("m$id", date, text, c.getInt(2) != Telephony.Mms.MESSAGE_BOX_INBOX,
                    if (group && c.getInt(2) == Telephony.Mms.MESSAGE_BOX_INBOX)
                        mmsSender(context, id) else null, image)
            }
        }
        // RCS rows use before in milliseconds directly and get separate chat and file quotas from
        // the same factory.
        out += rcsMessages(context, "thread_id=?", arrayOf(thread.toString()), before,
            quota, group)
        // Sorting happens after all tables are read, so the final order does not depend on table
        // order. Page or fill then trims to the limit.
        val merged = out.sortedByDescending { it.time }
        // With until the result goes through SmsLimits.fill; otherwise it goes through
        // SmsLimits.page with more=false.
        return if (until != null) SmsLimits.fill(thread, merged, until, limit)
        else SmsLimits.page(thread, merged, limit, more = false)
    }

    /** im/chat 与 im/ft 里符合条件的消息，各表用各自的配额。 */
    private fun rcsMessages(context: Context, where: String, args: Array<String>,
                            before: Long?, quota: () -> Quota,
                            group: Boolean): List<SmsMessage> {
        val out = ArrayList<SmsMessage>()
        fun cut(col: String) = if (before != null) " AND $col<?" else ""
        // The caller's where is wrapped in parentheses so an OR inside it cannot escape the hidden
        // and date filters.
        val w = "($where) AND hidden=0" + cut("date")
        // Caller arguments come first, then before, matching the placeholder order in w.
        val a = (args.toList() + listOfNotNull(before?.toString())).toTypedArray()
        rcs<Unit>("chat") {
            context.contentResolver.query(IM_CHAT, arrayOf("_id", "date", "body",
                "type", "address", "content_type"), w, a, "date DESC")?.use { c ->
                val q = quota()
                // Type 1 marks an incoming row. Anything else is shown as mine, and only incoming
                // group rows carry the sender address.
                while (c.moveToNext() && q.take(c.getLong(1))) out += SmsMessage(
                    "r${c.getLong(0)}", c.getLong(1), RcsText.of(c.getString(5), c.getString(2)),
                    c.getInt(3) != 1,
                    if (group && c.getInt(3) == 1) c.getString(4) else null)
            }
        }
        rcs<Unit>("") { // 文件：图片正文为空并标为 image，其他显示文件名
            context.contentResolver.query(IM_FT, arrayOf("_id", "date", "type", "address",
                "content_type", "file_name"), w, a, "date DESC")?.use { c ->
                val q = quota()
                // File ids get an "f" prefix so they never clash with chat ids, which use "r".
                while (c.moveToNext() && q.take(c.getLong(1)))
                    c.getString(4).orEmpty().let { ct -> out += SmsMessage("f${c.getLong(0)}",
                        c.getLong(1), ftText(ct, c.getString(5)), c.getInt(2) != 1,
                        if (group && c.getInt(2) == 1) c.getString(3) else null,
                        hasImage = ct.startsWith("image/")) }
            }
        }
        return out
    }

    /** 在短信、彩信与 RCS 正文中搜索。 */
    fun search(context: Context, query: String, limit: Int): SmsSearchResult {
        // A null searchQuery result means nothing to search, so the result echoes the raw query
        // with no items.
        val q = SmsLimits.searchQuery(query) ?: return SmsSearchResult(query)
        val n = limit.coerceIn(1, SmsLimits.SEARCH)
        val like = SmsLimits.like(q)
        val hits = ArrayList<SmsSearchHit>()
        context.contentResolver.query(SMS, arrayOf("_id", Telephony.Sms.DATE,
            Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.THREAD_ID),
            "${Telephony.Sms.BODY} LIKE ? ESCAPE '\\' AND ${Telephony.Sms.TYPE}<>${Telephony.Sms.MESSAGE_TYPE_DRAFT}",
            arrayOf(like), "${Telephony.Sms.DATE} DESC")?.use { c ->
            while (hits.size < n && c.moveToNext()) hits += SmsSearchHit(c.getLong(4), SmsMessage(
                "s${c.getLong(0)}", c.getLong(1), c.getString(2) ?: "",
                c.getInt(3) != Telephony.Sms.MESSAGE_TYPE_INBOX))
        }
        // 彩信正文在 part 表：先按 text 找 mid，再查彩信行
        val mids = LinkedHashSet<Long>()
        runCatching {
            // MMS text lives in part rows, so matching parts give message ids, newest part first,
            // with at most n distinct ids.
            context.contentResolver.query("content://mms/part".toUri(), arrayOf("mid"),
                "ct='text/plain' AND text LIKE ? ESCAPE '\\'", arrayOf(like), "_id DESC")?.use { c ->
                while (mids.size < n && c.moveToNext()) mids += c.getLong(0)
            }
            // MMS rows are fetched in batches of 200 and drafts are dropped. Any failure in this
            // whole MMS block is logged and leaves the SMS hits intact.
            for (chunk in mids.chunked(200)) context.contentResolver.query(MMS,
                arrayOf("_id", Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX,
                    Telephony.Mms.THREAD_ID), "_id IN (${chunk.joinToString(",")}) AND ${Telephony.Mms.MESSAGE_BOX}<>${Telephony.Mms.MESSAGE_BOX_DRAFTS}", null, null)?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0); val (text, image) = mmsParts(context, id)
                    // The hit text is every text part of the message joined, not only the matching
                    // part. Dates are converted from seconds.
                    hits += SmsSearchHit(c.getLong(3), SmsMessage("m$id", c.getLong(1) * 1000, text,
                        c.getInt(2) != Telephony.Mms.MESSAGE_BOX_INBOX, null, image))
                }
            }
        }.onFailure { LinkLog.i(it.javaClass.simpleName) }
        rcs("search") { // LIKE 命中后再用转换后的正文确认一次
            context.contentResolver.query(IM_CHAT, arrayOf("_id", "date", "body",
                "type", "thread_id", "content_type"), "body LIKE ? ESCAPE '\\' AND hidden=0",
                arrayOf(like), "date DESC")?.use { c ->
                var hit = 0
                // Only confirmed hits count toward n, so rows whose converted text no longer
                // contains the query are skipped without using up the limit.
                while (hit < n && c.moveToNext()) {
                    val text = RcsText.of(c.getString(5), c.getString(2))
                    // Case-insensitive confirmation against the converted text, because LIKE ran
                    // on the raw body.
                    if (!text.contains(q, true)) continue
                    hit++
                    hits += SmsSearchHit(c.getLong(4), SmsMessage("r${c.getLong(0)}",
                        c.getLong(1), text, c.getInt(3) != 1))
                }
            }
        }
        // Each table may contribute up to n hits. The combined list is sorted by time, cut to n
        // and clipped to TEXT_MAX.
        val items = hits.sortedByDescending { it.message.time }.take(n).map {
            it.copy(message = it.message.copy(text = NotifRules.clip(it.message.text, SmsLimits.TEXT_MAX)))
        }
        // Thread ids are distinct and kept in hit order, so summaries follow the newest matching
        // message.
        return SmsSearchResult(q, items = items, threads = summaries(context, items.map { it.thread }.distinct()))
    }

    private fun summaries(context: Context, ids: List<Long>): List<SmsThread> {
        if (ids.isEmpty()) return emptyList()
        val contacts = Contacts(context)
        // Read in one IN query without batching. A failure leaves rows empty, so every thread
        // falls back to RCS recipients.
        val rows = HashMap<Long, Pair<List<Long>, Long>>() // thread → 地址 id, 日期
        runCatching { context.contentResolver.query(CONVERSATIONS, null,
            "_id IN (${ids.joinToString(",")})", null, null)?.use { c ->
            val i = c.getColumnIndex("_id")
            val addrs = c.getColumnIndex("recipient_ids")
            val date = c.getColumnIndex("date")
            while (c.moveToNext()) rows[c.getLong(i)] =
                    parseIds(c.getString(addrs) ?: "", ' ') to c.getLong(date)
        } }
        // One canonical lookup covers the address ids of all found threads.
        val names = canonical(context, rows.values.flatMap { it.first }.toSet())
        // mms-sms 无此行时用 im 接收方补摘要。
        return ids.mapNotNull { t ->
            val r = rows[t]
            // Threads with no mms-sms row, or whose ids all failed to resolve, use im/chat
            // recipients. A thread with neither is left out of the result, and a missing row gives
            // date 0.
            val addrs = r?.first?.mapNotNull { names[it] }?.ifEmpty { null } ?: rcsRecipients(context, t)
            addrs?.let { SmsThread(t, it.map { a -> SmsAddress(a, contacts.name(a)) },
                r?.second ?: 0) }
        }
    }

    /**
     * Returns all non-blank text/plain parts joined by newlines, and whether any image part
     * exists. For example, parts "hi", an image/jpeg and "yo" give "hi\nyo" to true.
     */
    private fun mmsParts(context: Context, id: Long): Pair<String, Boolean> {
        val texts = ArrayList<String>(); var img = false
        context.contentResolver.query("content://mms/part".toUri(),
            arrayOf("ct", Telephony.Mms.Part.TEXT),
            "mid=?", arrayOf("$id"), null)?.use { c ->
            while (c.moveToNext()) {
                val t = c.getString(0) ?: ""
                if (t == "text/plain") c.getString(1)?.takeIf { it.isNotBlank() }?.let(texts::add)
                if (t.startsWith("image/")) img = true
            }
        }
        return texts.joinToString("\n") to img
    }

    /**
     * Takes the first address row of the given type for this message, or null.
     */
    private fun mmsSender(context: Context, id: Long): String? =
        context.contentResolver.query("content://mms/$id/addr".toUri(),
            arrayOf(Telephony.Mms.Addr.ADDRESS), "${Telephony.Mms.Addr.TYPE}=137", null, null
        )?.use { if (it.moveToFirst()) it.getString(0) else null }

    /** 由通知找对应的 thread id：按候选时间戳依次试 SMS、MMS、RCS，
     *  都没中再按正文在首个时间戳前后 2 分钟内匹配。 */
    fun threadOf(context: Context, p: NotifPosted, whenTime: Long?): Long? {
        if (!allowed(context)) return null
        val k = NotifHash.k(p.key); val posted = p.messages
        val tail = posted?.lastOrNull { !it.self } // 最后一条对端消息
        // Candidates in priority order: whenTime if positive, the last incoming message time, then
        // postTime. Duplicates are removed, so each timestamp is tried once.
        val cands = listOfNotNull(whenTime?.takeIf { it > 0 }, tail?.time, p.postTime).distinct()
        cands.forEachIndexed { i, ms ->
            val how = if (i == 0 && whenTime != null && ms == whenTime) "when" else "time"
            one(context, SMS, "${Telephony.Sms.DATE}=?", arrayOf("$ms"))?.let {
                found(k, how, it); return it }
            // 彩信日期以秒计，只有整秒的时间戳才可能对上
            if (ms % 1000 == 0L) one(context, MMS, "${Telephony.Mms.DATE}=? AND ${Telephony.Mms.MESSAGE_BOX}=${Telephony.Mms.MESSAGE_BOX_INBOX}",
                arrayOf("${ms / 1000}"))?.let { found(k, "mms", it); return it }
            // RCS tables are matched on exact milliseconds. The MMS step above only runs for whole
            // seconds, for example 1_700_000_000_000 → 1_700_000_000.
            one(context, IM_CHAT, "${Telephony.Mms.DATE}=?", arrayOf("$ms"))?.let {
                found(k, "", it); return it }
            one(context, IM_FT, "${Telephony.Mms.DATE}=?", arrayOf("$ms"))?.let {
                found(k, "", it); return it }
        }
        // The fallback uses the last incoming message text, or else the notification text. Blank
        // text skips it, and then null is returned.
        val text = (tail?.text ?: p.text)?.takeIf { it.isNotBlank() }; val t0 = cands.first()
        // Window is t0 ± 120_000 ms around the first candidate. The bounds go first, then the
        // body, matching the BETWEEN ? AND ? AND body=? order.
        val w = arrayOf("${t0 - 120_000}", "${t0 + 120_000}")
        val sms = text?.let { one(context, SMS, "${Telephony.Sms.DATE} BETWEEN ? AND ? AND " +
                    "${Telephony.Sms.BODY}=?", w + it) }
        // Exact body match in SMS first, then im/chat. MMS and file rows are not tried here.
        val tid = sms
            ?: text?.let { one(context, IM_CHAT, "${Telephony.Mms.DATE} BETWEEN ? AND ? AND " +
                    "body=?", w + it) }
        found(k, if (sms != null) "text" else if (tid != null) "" else "", tid)
        return tid
    }

    private fun found(k: String, how: String, tid: Long?) = LinkLog.i("$k$how" +
            tid?.let { "${SmsSync.t(it)}" }.orEmpty())

    /**
     * Returns the thread_id of the newest matching row. A null cursor, no row or an exception all
     * become null, so the caller moves on to the next strategy.
     */
    private fun one(context: Context, uri: Uri, where: String?, args: Array<String>?): Long? =
        runCatching { context.contentResolver.query(uri, arrayOf(Telephony.Sms.THREAD_ID),
            where, args, "${Telephony.Sms.DATE} DESC")?.use {
            if (it.moveToFirst()) it.getLong(0) else null
        } }.getOrNull()

    /**
     * Intermediate thread row. recipients are canonical address ids, and they are empty only for
     * threads built from RCS recipients.
     */
    private class Raw(val id: Long, val recipients: List<Long>, val date: Long,
                      val unread: Int, val snippet: String?)
    /**
     * Per-table row cap for the RCS summary scan in rcsLatest().
     */
    private const val RCS_SCAN = 800
}
