/*
 * Decides whether each notification decision should be forwarded by remembering, per key, the last
 * content signature seen, recent replies, messages the phone itself sent and call start times.
 * prepare fills in a missing call start and flags the phone's own messages, and check then returns
 * a Verdict. Echo suppression only works if replied is called for an outgoing reply before its
 * echo reaches check. removed forgets a key, and reset rebuilds the signature table from a
 * snapshot. All of these maps are shared state guarded by the instance lock.
 */
package com.pelnefen.mitten.protocol

/**
 * 通知去重的纯逻辑：
 *
 * · check：按 key 记住“上次发出去的内容签名”，签名未变就压掉。
 * · markOwn：把手机自己发出的消息标为自己发的。
 * · 回复回声：记下刚回复过的对话，紧接着到来的历史消息或与回复同正文的消息判为回声。
 *
 * 全部方法同步执行，避免不同线程交错读写。
 */
class NotifTracker(
    private val maxKeys: Int = 500,
    private val replyEchoMs: Long = REPLY_ECHO_MS,
) {
    /**一次通知的去重判决（log 给日志用）。 */
    enum class Verdict(val log: String) {
        SEND("send"),
        DUPLICATE("dup"),
        SELF("self"),
        REPLY_ECHO("hist"),
    }

    /** key → 上次发出去的内容签名；按访问序淘汰，最多 [maxKeys] 条。 */
    private val sent = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        // This runs after each put, so the least recently accessed key is evicted; known uses
        // containsKey, which does not change the access order.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) =
            size > maxKeys
    }

    /** key → 刚回复它的时刻；过 [replyEchoMs] 即不再认。 */
    private val replied = HashMap<String, Long>()

    /** key → 最近一次回复的正文；随 [replied] 的过期剪枝与 [removed] 一起清。 */
    private val repliedText = HashMap<String, String>()

    /**每对话手机自己发过的最近几条消息（key → (正文, 发出时刻)），每对话至多 [MY_REPLIES_MAX] 条；
     * 按访问序淘汰，最多记 100 个对话。随 [removed] 清。 */
    private val myReplies = object : LinkedHashMap<String, ArrayDeque<Pair<String, Long>>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ArrayDeque<Pair<String, Long>>>?) =
            size > 100
    }

    /**通话起点（key → 时刻）。 */
    private val callStarts = HashMap<String, Long>()

    /** 先 [withCallStart] 再 [markOwn]。 */
    fun prepare(d: NotifDecision, now: Long): NotifDecision =
        markOwn(withCallStart(d, now))

    // ── 手机自己发的消息 ───────────────────────────────────────────────────
    /**
     * 把与手机最近发过的正文相同、且时刻在发出前 [ECHO_BEFORE_MS] 到发出后 [MY_REPLY_AFTER_MS]
     * 之内的消息标为自己发的（[PostedMessage.self]）。没有可标的消息时原样返回。
     */
    @Synchronized
    fun markOwn(d: NotifDecision): NotifDecision {
        if (d !is NotifDecision.Post) return d
        val mine = myReplies[d.body.key] ?: return d
        val msgs = d.body.messages ?: return d
        // Sent text is clipped to 2000 characters, the same clip check uses. For a reply sent at
        // 1000, a message timed 500 gives -500, which is inside -2000..60000, so it is marked.
        val late = msgs.map { m ->
            if (m.self || mine.none { (sentText, ts) ->
                    NotifRules.clip(sentText, NotifRules.TEXT_MAX) == m.text && m.time - ts in -ECHO_BEFORE_MS..MY_REPLY_AFTER_MS
                }
            ) m else m.copy(self = true)
        }
        // Structural list equality means an unchanged list returns the original decision.
        if (late == msgs) return d
        return d.copy(body = d.body.copy(messages = late))
    }

    // ── 通话起点 ──────────────────────────────────────────────────────────
    /**
     * 通话正在进行（callState == "active"）时：通知自带起点就记下；没带就用首次见到的时刻补上。
     * 通话不在进行则清掉这条的记录。
     */
    @Synchronized
    fun withCallStart(d: NotifDecision, now: Long): NotifDecision {
        // Only call notifications carry a start time.
        if (d !is NotifDecision.Post || d.body.kind != "call") return d
        val key = d.body.key
        if (d.body.callState != "active") {
            // Clearing here means the next active call with this key gets a fresh start.
            callStarts.remove(key)
            return d
        }
        // A start supplied by the notification always wins and overwrites the remembered one.
        d.body.callStart?.let { callStarts[key] = it; return d }
        // If a call is first seen at 5000 with no start, 5000 is stored, and a later post at 9000
        // still reports 5000.
        return d.copy(body = d.body.copy(callStart = callStarts.getOrPut(key) { now }))
    }

    // ── 去重 ──────────────────────────────────────────────────────────────
    /**
     * 判决去重：自己发的 → [Verdict.SELF]；刚回复过的对话里的历史消息或与回复同正文的消息
     * → [Verdict.REPLY_ECHO]；签名未变 → [Verdict.DUPLICATE]；否则 [Verdict.SEND]。
     * 签名总会记下。
     */
    @Synchronized
    fun check(d: NotifDecision, now: Long): Verdict {
        // A Skip has no key, so it is always sent.
        val key = keyOf(d) ?: return Verdict.SEND
        val sig = NotifRules.signature(d) ?: return Verdict.SEND
        // The signature is stored before any early return, so SELF and echo verdicts still update
        // it; prev is the old value, or null the first time.
        val prev = sent.put(key, sig)
        if (d is NotifDecision.Post) {
            if (d.fromSelf) return Verdict.SELF

            // 回复后 replyEchoMs 之内算回声窗口。
            val at = replied[key]
            // For a reply at 10000, now=35000 gives 25000, which is within 0..30000, so the echo
            // window is open; a clock earlier than the reply gives a negative value and does not
            // count.
            val echoing = at != null && now - at in 0..replyEchoMs
            if (echoing && d.history) {
                // 历史消息不晚于回复时刻（或没有时刻）→ 回声。
                if (d.lastTime == null || d.lastTime <= at) return Verdict.REPLY_ECHO
            }

            // 正文就是刚回复的内容，且时刻贴近回复 → 回声（只压一次）。
            if (echoing) {
                val mine = repliedText[key]?.let { NotifRules.clip(it, NotifRules.TEXT_MAX) }
                // For a reply at 10000, a lastTime of 8500 gives -1500, inside -2000..10000, so it
                // is near.
                val near = d.body.text == mine && (
                    d.lastTime == null || d.lastTime - replied[key]!! in -ECHO_BEFORE_MS..ECHO_AFTER_MS)
                // Dropping the text suppresses only the first matching echo, while the reply time
                // keeps the history rule active.
                if (near) { repliedText.remove(key); return Verdict.REPLY_ECHO }
            }
        }

        // A first sighting has a null prev, so it is sent.
        return if (prev == sig) Verdict.DUPLICATE else Verdict.SEND
    }

    /**
     * 记下 [key] 的对话刚被回复。[text] 为发出去的正文（null 则只记时刻）。
     * 顺手剪掉已过回声窗口的记录。
     */
    @Synchronized
    fun replied(key: String, now: Long, text: String? = null) {
        replied[key] = now
        if (text != null) {
            // 每对话只留最近 MY_REPLIES_MAX 条，多出的从最旧处丢掉。
            val dq = myReplies.getOrPut(key) { ArrayDeque() }
            dq.addLast(text to now)
            while (dq.size > MY_REPLIES_MAX) dq.removeFirst()
        }
        // A reply without text clears any earlier text, so stale text cannot match later.
        text?.let { repliedText[key] = it } ?: repliedText.remove(key)
        // 剪过期：replied 与 repliedText 只留还在回声窗内的。
        val expired = replied.filter { now - it.value > replyEchoMs }
        for (k in expired.keys) {
            replied.remove(k)
            repliedText.remove(k)
        }
    }

    /**这条通知被移除：清掉该 key 的全部记录。返回之前是否记着它的签名。 */
    @Synchronized
    fun removed(key: String): Boolean {
        callStarts.remove(key)
        myReplies.remove(key)
        replied.remove(key)
        repliedText.remove(key)
        return sent.remove(key) != null
    }

    /**
     * 用快照重建签名表：清空后按快照里的通知逐条记下签名；
     * 同时剪掉不在快照里的通话起点。
     */
    @Synchronized
    fun reset(decisions: List<NotifDecision>) {
        sent.clear()
        // Only callStarts is pruned; reply records and own-message records are kept.
        val live = decisions.mapNotNullTo(HashSet()) { keyOf(it) }
        callStarts.keys.retainAll(live)
        for (d in decisions) {
            val key = keyOf(d) ?: continue
            // Decisions without a signature are left unrecorded, so their next check returns SEND.
            NotifRules.signature(d)?.let { sent[key] = it }
        }
    }

    /** 是否记着这个 key 的签名。 */
    @Synchronized
    fun known(key: String) = key in sent

    private fun keyOf(d: NotifDecision) = when (d) {
        is NotifDecision.Skip -> null
        is NotifDecision.Post -> d.body.key
        is NotifDecision.Code -> d.body.key
    }

    companion object {
        /**回复后多久内仍视作回声。 */
        const val REPLY_ECHO_MS = 30_000L

        /** 每对话记住的自己发过的消息条数。 */
        private const val MY_REPLIES_MAX = 10

        /** 自己发的消息在发出后多久内仍可被标记。 */
        const val MY_REPLY_AFTER_MS = 60_000L

        /** 回声时刻相对回复时刻允许早到的时长。 */
        const val ECHO_BEFORE_MS = 2_000L

        /** 回声时刻相对回复时刻允许晚到的时长。 */
        const val ECHO_AFTER_MS = 10_000L
    }
}
