/*
 * Decides whether an incoming phone notification is forwarded, and in what form. It does this with
 * pure functions over a NotifInput snapshot. decide runs the ladder: structuralSkip uses callState
 * and message; otpTarget feeds Otp.extract; then come the capability and app-filter checks; then
 * the call, missed-call and plain paths, each built on posted. posted composes content, messages,
 * withLines, clip and roomAvatar. callAction and titleIndex match action titles in English and
 * Korean. snapshot and signature work on finished decisions: one bounds the batch sent as a whole,
 * the other detects changes.
 */
package com.pelnefen.mitten.protocol

/**
 * Pure mapping rules: turn the raw facts collected in [NotifInput] into what
 * is forwarded, and in which shape.
 *
 * Policies:
 *  - Our own forwarded notifs (pkg == self) are never re-forwarded.
 *  - Drop what the phone treats as status (ongoing, group summary, not
 *    clearable, low importance) before anything else.
 *  - An OTP code from a whitelisted app is sent as a code, ahead of the
 *    call and notification paths.
 */
object NotifRules {
    /** Length limits, counted in code points. */
    const val TITLE_MAX = 200
    const val TEXT_MAX = 2000

    const val CALL_TYPE_INCOMING = 1
    const val CALL_TYPE_ONGOING = 2

    const val CATEGORY_CALL = "call"
    const val CATEGORY_MESSAGE = "msg"
    const val CATEGORY_MISSED_CALL = "missed_call"
    const val IMPORTANCE_LOW = 2

    const val SEMANTIC_REPLY = 1
    const val SEMANTIC_MARK_AS_READ = 2
    const val SEMANTIC_CALL = 10

    const val MESSAGES_MAX = 10
    const val PHOTO_TEXT = "사진"
    const val PICTURE_URI = "mitten:extra-picture"

    /** Encoded snapshot size limit in bytes, and per-entry trimming. */
    const val SNAPSHOT_BUDGET = 1000000
    const val SNAPSHOT_MESSAGES = 3
    const val SNAPSHOT_MESSAGE_TEXT_MAX = 500

    /**
     * Any callType other than 0, 1 or 2 ends at null before the flag fallbacks are reached.
     * Example: type null, telecomRinging null, fullScreen true gives "ringing"; type 3 gives null
     * even when fullScreen is set.
     */
    fun callState(n: NotifInput): String? =
        when {
            n.pkg !in NotifApps.DIALERS || n.category != CATEGORY_CALL -> null
            // Telecom says ringing → incoming, regardless of call type.
            n.telecomRinging == true -> "ringing"
            // Incoming (1) and ongoing (2) are unambiguous; any other
            // non-zero type is not a call state.
            n.callType == CALL_TYPE_INCOMING -> "ringing"
            n.callType == CALL_TYPE_ONGOING -> "active"
            n.callType != null && n.callType != 0 -> null
            // Unknown type: fall back to telecom and notification flags.
            n.telecomRinging == false && n.ongoing -> "active"
            n.fullScreen -> "ringing"
            n.ongoing -> "active"
            else -> null
        }

    /**
     * A missed call is proven either by the missed_call category or by an uncategorised,
     * non-ongoing, non-call row that offers a callback action. With no intents set, callAction can
     * only succeed here through a SEMANTIC_CALL tag or a title match; a null pick means the row is
     * not a missed call.
     */
    fun missedCall(n: NotifInput): Boolean {
        if (n.pkg !in NotifApps.DIALERS) return false
        if (n.category == CATEGORY_MISSED_CALL) return true
        if (n.category != null || n.ongoing || n.foregroundService || callState(n) != null) return false
        return callAction(
            "callback",
            CallActionInput(
                false, false, false,
                n.actions.map { it.title },
                n.actions.map { it.semantic },
            ),
        ) != null
    }

    /**
     * Order matters: ringing and active calls are tested before the ongoing/foreground and
     * clearable checks, because call rows are usually ongoing. Ringing calls still drop at low
     * importance. Active calls always pass this stage. Negative importance values fall outside
     * 0..IMPORTANCE_LOW and are never dropped as low importance.
     */
    fun structuralSkip(n: NotifInput): String? = when {
        n.pkg == "com.pelnefen.mitten" -> "own"
        n.groupSummary -> "summary"
        callState(n) == "ringing" ->
            if (n.importance in 0..IMPORTANCE_LOW) "low_importance" else null
        callState(n) == "active" -> null
        // Ongoing (media/download/recording) and foreground-service rows
        // are OS status, not notifications.
        n.ongoing || n.foregroundService -> "ongoing"
        !n.clearable -> "not_clearable"
        // Low importance drops, except a message at exactly IMPORTANCE_LOW.
        n.importance in 0..IMPORTANCE_LOW ->
            if (message(n) && n.importance == IMPORTANCE_LOW) null else "low_importance"
        else -> null
    }

    /** A message: bubble history exists, or the provider said CATEGORY_MESSAGE. */
    fun message(n: NotifInput): Boolean =
        n.messages.isNotEmpty() ||
            n.category == CATEGORY_MESSAGE

    /** Sensitive notification from an OTP app whose text shows no 4+ digit
     *  run — the content was hidden by the source device. */
    fun masked(n: NotifInput): Boolean =
        otpTarget(n) && n.sensitive == true && !DIGITS4.containsMatchIn(textOf(n))

    private val DIGITS4 = Regex("[0-9]{4,}")

    /** SMS apps, and KakaoTalk outside group chats. */
    fun otpTarget(n: NotifInput): Boolean =
        n.pkg in NotifApps.SMS || (n.pkg == "com.kakao.talk" && !n.group)

    /** Sensitive notification from an OTP app that still shows a 4+ digit run. */
    fun unmaskedSensitive(n: NotifInput): Boolean =
        otpTarget(n) && n.sensitive == true && DIGITS4.containsMatchIn(textOf(n))

    /**
     * Joins the fields with newlines so digits from separate fields never merge into one run.
     */
    private fun textOf(n: NotifInput) =
        (listOfNotNull(n.text, n.bigText) + n.messages.mapNotNull { it.text }).joinToString("\n")

    /**
     * The decision ladder: structural skips, then OTP codes, then the
     * capability and app filters, then calls, missed calls and plain posts.
     */
    fun decide(
        n: NotifInput,
        app: String,
        settings: NotifSettings,
        macCaps: Collection<String>,
    ): NotifDecision {
        // Structural skips come first, so own, summary and status rows never reach the OTP path.
        structuralSkip(n)?.let { return NotifDecision.Skip(it) }
        val content = content(n)
        // OTP codes are extracted before the "notif" capability and the per-app filter are
        // checked. A code therefore still goes out when plain notifications are off or the app is
        // filtered. A last message of the user's own is never treated as a code.
        if (settings.otpEnabled && "otp" in macCaps && otpTarget(n) && !content.fromSelf)
            Otp.extract(content.text)?.let { code ->
                return NotifDecision.Code(OtpBody(code, n.key, n.pkg, app, n.postTime))
            }
        if ("notif" !in macCaps) return NotifDecision.Skip("mac_no_notif")
        if (!settings.appEnabled(n.pkg)) return NotifDecision.Skip("filter")
        callState(n)?.let { cs ->
            if (!settings.callAlerts) return NotifDecision.Skip("call_off")
            // Without "call.active" support an active call is reported with the same reason as an
            // ongoing status row.
            if (cs == "active" && "call.active" !in macCaps) return NotifDecision.Skip("ongoing")
            // The start time is used only for an active call showing a chronometer with a positive
            // when time; otherwise it stays null.
            val start = if (cs == "active" && n.chronometer && n.whenTime > 0) n.whenTime else null
            return NotifDecision.Post(
                posted(n, app, content).copy(
                    replyable = false,
                    kind = "call",
                    callState = cs,
                    callStart = start,
                    number = DialRules.fromUri(n.personUri),
                ),
            )
        }
        // Missed calls become a distinct event shape; the callback action
        // rides only when the source row offers one.
        if (missedCall(n)) {
            // Same callback lookup missedCall already succeeded with, or it fell through the
            // category check. When the category alone proved the call, this can still be false,
            // and actions stays null.
            val callback = callAction(
                "callback",
                CallActionInput(
                    answerIntent = false, declineIntent = false, hangUpIntent = false,
                    titles = n.actions.map { it.title },
                    semantics = n.actions.map { it.semantic },
                ),
            ) != null
            return NotifDecision.Post(
                posted(n, app, content).copy(
                    replyable = false,
                    kind = "missed_call",
                    actions = if (callback) listOf("callback") else null,
                    number = DialRules.fromUri(n.personUri),
                ),
            )
        }
        // Only plain posts carry lastTime, fromSelf and the reply history in the decision, and
        // only they lose avatars when the receiver lacks "notif.avatar".
        val candidate = posted(n, app, content)
        return NotifDecision.Post(
            if ("notif.avatar" !in macCaps) withoutAvatars(candidate) else candidate,
            content.lastTime, content.fromSelf, n.remoteInputHistory,
        )
    }

    /** Display title/body: the newest incoming message (or the newest one
     *  when all are own), else the plain title and text. */
    fun content(n: NotifInput): NotifContent {
        // With message history, the body is the newest non-own message, falling back to the newest
        // of all. The sender falls back to the notification title when blank. The time and self
        // flag always come from the very last row, so fromSelf is true when the user wrote last
        // even if the body shows an earlier incoming turn.
        val last = n.messages.lastOrNull()
        return if (last != null) {
            val body = n.messages.lastOrNull { !it.self } ?: last
            val sender = body.sender?.takeIf { it.isNotBlank() } ?: n.title.orEmpty()
            val group = groupConversation(n)
            // Room name only for group conversations.
            val room = if (group) room(n) else null
            NotifContent(
                sender, body.text?.takeIf { it.isNotBlank() }?.let { withLines(it, n.bigText) }
                    // An image-only message shows as a photo label.
                    ?: if (body.imageUri != null || (n.picture && body === last)) "사진" else body.text
                    ?: n.bigText ?: n.text.orEmpty(),
                room, group, true, last.time, last.self,
            )
        } else {
            NotifContent(n.title.orEmpty(), n.bigText ?: n.text.orEmpty(), null, false, false, null, false)
        }
    }

    /** A history-bearing conversation that is a group or carries a
     *  conversation title. */
    fun groupConversation(n: NotifInput): Boolean =
        n.messages.isNotEmpty() && (n.group || !n.conversationTitle.isNullOrBlank())

    /** The conversation name for a group chat; the notification title is
     *  used only when it does not just repeat a sender. */
    fun room(n: NotifInput): String? {
        val senders = n.messages.mapNotNull { it.sender?.trim() }.toSet()
        // The first non-blank of conversation, shortcut and hidden titles wins. The plain title is
        // a last resort and is rejected when it equals a trimmed sender. Example: title "Kim" with
        // a message from "Kim" gives null.
        val roomTitle = listOf(n.conversationTitle, n.shortcutTitle, n.hiddenTitle)
            .firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }
        return roomTitle ?: n.title?.trim()?.takeIf { it.isNotEmpty() && it !in senders }
    }

    // ── multi-line reassembly ───────────────────────────────────────
    // A message text may arrive folded to one line while bigText keeps the
    // line breaks; the newest incoming message gets its lines back from it.

    /** Line count and length of [s], "-" for null (diagnostics). */
    private fun lineStats(s: String?): String =
        if (s == null) "-" else "${s.count { it == '\n' } + 1}/${s.length}"

    /** Line counts per text source, for diagnostics. */
    fun lineLog(n: NotifInput): String =
        "글=${lineStats(n.messages.lastOrNull { !it.self }?.text)} " +
            "큰글=${lineStats(n.bigText)} 알림글=${lineStats(n.text)}"

    /** Clip by code points so a surrogate pair is never split. */
    fun clip(s: String, max: Int): String =
        if (s.length <= max) s
        else if (s.codePointCount(0, s.length) <= max) s
        else s.substring(0, s.offsetByCodePoints(0, max))

    /** Returns the multi-line trimmed [bigText] when the single-line [text]
     *  is the same content ignoring whitespace, or an ellipsized prefix of it
     *  with at least 20 non-space characters; otherwise [text]. */
    fun withLines(text: String, bigText: String?): String {
        // Text that already has line breaks, or no bigText, is kept as is.
        if (bigText == null || '\n' in text) return text
        val b = bigText.trim()
        if ('\n' !in b) return text   // bigText single-line → nothing to add
        val tail = text.trimEnd()
        val clipped = tail.endsWith("\u2026") || tail.endsWith("...")
        val holder = tail.removeSuffix("\u2026").removeSuffix("...")
        val flatText = holder.filterNot(Char::isWhitespace)
        val big = b.filterNot(Char::isWhitespace)
        // Comparison ignores all whitespace. Example: text "a b" and bigText "a\nb" both reduce to
        // "ab", so the multi-line form is returned. A clipped text must keep at least 20 non-space
        // characters and be a strict prefix of bigText; shorter prefixes keep the single line.
        if (flatText.isEmpty() || flatText != big && !(clipped && flatText.length >= 20 && big.length > flatText.length && big.startsWith(flatText))) return text
        return b
    }

    /** Index of the action a reply goes out through: a freeform reply action
     *  first, then any freeform-input action. */
    fun replyAction(actions: List<NotifAction>): Int? =
        actions.indexOfFirst { it.semantic == SEMANTIC_REPLY && it.freeForm }.takeIf { it >= 0 }
            ?: actions.indexOfFirst { it.freeForm }.takeIf { it >= 0 }

    /** Titles that name a different action; a title containing one of these
     *  is never taken as a substring match. */
    private val OTHER_WORDS = listOf(
        "메시지", "문자", "message", "sms", "영상", "video",
    )

    /** Title words per call action (en + ko). */
    private val DECLINE_WORDS = listOf(
        "거절", "거부", "decline", "reject",
    )
    private val ANSWER_WORDS = listOf(
        "수락", "받기", "응답", "answer", "accept",
    )
    private val HANGUP_WORDS = listOf(
        "통화 종료", "종료", "끊기", "end call", "hang up", "hangup",
    )
    /** Missed-call callback titles; the exact list matches whole titles only. */
    private val CALLBACK_WORDS = listOf(
        "전화 걸기", "다시 걸기", "다시 전화", "call back", "callback",
    )
    private val CALLBACK_EXACT = listOf("통화", "전화", "call")

    /** Mark-as-read titles; the exact list matches whole titles only. */
    private val READ_WORDS = listOf("읽음", "mark as read", "mark read")
    private val READ_EXACT = listOf("read", "읽기")

    /** Photo-only notes after stripping non-alphanumerics and lowercasing. */
    private val PHOTO_NOTE = Regex("^사진([0-9]+장)?을?보냈습니다$|^sent(a|an|[0-9]+)(photo|photos|image|images)$")

    /** Resolve an action to how it should run. Read and callback: semantic
     *  tag, then exact title, then title words. Call actions: the dedicated
     *  intent, then title words, then telecom. */
    fun callAction(action: String, input: CallActionInput): CallActionPick? {
        // Read and callback return null when nothing matches. The call actions answer, decline and
        // hangup never return null, because they end in the telecom fallback. Any other action
        // name returns null at the second when.
        when (action) {
            "read" -> {
                input.semantics.indexOf(SEMANTIC_MARK_AS_READ).takeIf { it >= 0 }
                    ?.let { return CallActionPick("semantic", it) }
                // Exact matches are compared after trimming and lowercasing, so " Read " matches
                // "read".
                return (input.titles.indexOfFirst { it?.trim()?.lowercase() in READ_EXACT }.takeIf { it >= 0 }
                    ?: titleIndex(input.titles, READ_WORDS, emptyList()))
                    ?.let { CallActionPick("title", it) }
            }
            "callback" -> {
                input.semantics.indexOf(SEMANTIC_CALL).takeIf { it >= 0 }
                    ?.let { return CallActionPick("semantic", it) }
                return (input.titles.indexOfFirst { it?.trim()?.lowercase() in CALLBACK_EXACT }.takeIf { it >= 0 }
                    ?: titleIndex(input.titles, CALLBACK_WORDS, emptyList()))
                    ?.let { CallActionPick("title", it) }
            }
        }
        val (intent, words) = when (action) {
            "answer" -> (if (input.answerIntent) "answer_intent" else null) to ANSWER_WORDS
            "decline" -> (if (input.declineIntent) "decline_intent" else null) to DECLINE_WORDS
            "hangup" -> (if (input.hangUpIntent) "hangup_intent" else null) to HANGUP_WORDS
            else -> return null
        }
        intent?.let { return CallActionPick(it) }
        // For answer, titles mentioning a decline word are excluded, so a combined answer/decline
        // label is not taken as answer.
        titleIndex(input.titles, words, if (action == "answer") DECLINE_WORDS else emptyList())
            ?.let { return CallActionPick("title", it) }
        // A decline with no decline intent or title falls back to the hang-up intent before
        // telecom.
        if (action == "decline" && input.hangUpIntent) return CallActionPick("hangup_intent")
        return CallActionPick("telecom")
    }

    /** First title equal to one of [words]; else the first non-empty title
     *  containing one of [words] and none of [OTHER_WORDS] or [exclude]. */
    private fun titleIndex(titles: List<String?>, words: List<String>, exclude: List<String>): Int? {
        // Null titles become empty strings, which keeps indices aligned with the action list while
        // never matching.
        val tails = titles.map { it?.trim()?.lowercase().orEmpty() }
        tails.indexOfFirst { it in words }.takeIf { it >= 0 }?.let { return it }
        val other = OTHER_WORDS + exclude
        // The substring pass skips titles containing message or video words. Example: "video
        // answer" is not an answer match, while "Answer call" is.
        tails.indexOfFirst {
            it.isNotEmpty() &&
                words.any(it::contains) &&
                !other.any(it::contains)
        }.takeIf { it >= 0 }?.let { return it }
        return null
    }

    /**
     * content defaults to a fresh computation, but decide passes the one it already built so both
     * see the same result. Title, sub and sender names are clipped to TITLE_MAX code points, and
     * texts to TEXT_MAX.
     */
    fun posted(n: NotifInput, app: String, content: NotifContent = content(n)): NotifPosted {
        return NotifPosted(
            key = n.key,
            pkg = n.pkg,
            app = app,
            title = clip(content.title, TITLE_MAX),
            text = clip(content.text, TEXT_MAX),
            postTime = n.postTime,
            sub = content.sub?.let { clip(it, TITLE_MAX) },
            conversation = content.conversation,
            replyable = replyAction(n.actions) != null,
            group = content.group,
            messages = messages(n),
            roomAvatar = roomAvatar(n, content),
        )
    }

    /** The large icon as room avatar for conversations; in a group it is
     *  dropped when it is only the newest incoming sender's face. */
    fun roomAvatar(n: NotifInput, content: NotifContent): String? {
        // The large icon counts as a room avatar only for conversations. In a group it is dropped
        // when it equals the newest incoming sender's avatar, since it would then be that person's
        // face.
        val room = n.largeIcon ?: return null
        if (!content.conversation) return null
        if (content.group)
            return room.takeIf { n.messages.lastOrNull { !it.self }?.avatar != it }
        return room
    }

    /** Strips the room avatar and all sender avatars. */
    fun withoutAvatars(p: NotifPosted): NotifPosted =
        if (p.roomAvatar == null && p.messages.orEmpty().all { it.senderAvatar == null }) p
        else p.copy(roomAvatar = null, messages = p.messages?.map { it.copy(senderAvatar = null) })

    /** Distinct non-null avatar URLs. */
    fun avatars(p: NotifPosted): List<String> =
        (listOfNotNull(p.roomAvatar) + p.messages.orEmpty().mapNotNull { it.senderAvatar }).distinct()

    /** The conversation turns that travel with the notification: the last
     *  [MESSAGES_MAX] rows with text or an image; null when there are none. */
    fun messages(n: NotifInput): List<PostedMessage>? {
        // Rows with neither text nor an image are dropped before the last MESSAGES_MAX are taken.
        // Example: 12 usable rows keep rows 3 to 12.
        val sent = n.remoteInputTexts.toSet()
        val shown = n.messages.filter { !it.text.isNullOrBlank() || it.imageUri != null }.takeLast(MESSAGES_MAX)
        // The notification's own picture goes on the newest row when no row carries an image.
        val extraPicture = n.picture && shown.none { it.imageUri != null }
        // Only the newest incoming row gets its line breaks rebuilt from bigText, since bigText
        // belongs to that turn.
        val lastIncoming = shown.indexOfLast { !it.self }
        return shown.mapIndexed { index, m ->
            var text = m.text.orEmpty()
            if (index == lastIncoming && text.isNotBlank()) text = withLines(text, n.bigText)
            // Rows without their own image go through TelegramMedia.note with the package.
            if (m.imageUri == null) text = TelegramMedia.note(n.pkg, text)
            // The notification picture is used only as a marker URI on the newest row, and only
            // when no shown row has its own image.
            val imageUri = m.imageUri ?: if (extraPicture && index == shown.lastIndex) PICTURE_URI else null
            PostedMessage(
                m.sender?.let { clip(it, TITLE_MAX) },
                clip(text, TEXT_MAX),
                m.time,
                // Own turn: the message says so, or it is a reply sent through this card.
                m.self || (text.isNotEmpty() && text in sent),
                hasImage = imageUri != null,
                imageUri = imageUri,
                senderAvatar = m.avatar.takeIf { !m.self },
            )
        }.takeIf { it.isNotEmpty() }
    }

    /** (rows, image rows, text rows that only say a photo was sent). */
    fun photoCounts(messages: List<PostedMessage>): Triple<Int, Int, Int> =
        Triple(
            messages.size,
            messages.count { it.imageUri != null },
            messages.count {
                // Letters and digits are kept and lowercased before matching. Example: "Sent a
                // photo." becomes "sentaphoto" and counts; "사진 2장을 보냈습니다" becomes "사진2장을보냈습니다" and
                // counts.
                it.imageUri == null && PHOTO_NOTE.matches(it.text.filter(Char::isLetterOrDigit).lowercase())
            },
        )

    /** Keeps only the last [SNAPSHOT_MESSAGES] turns, each clipped. */
    fun forSnapshot(p: NotifPosted): NotifPosted =
        p.copy(
            messages = p.messages?.takeLast(SNAPSHOT_MESSAGES)
                ?.map { it.copy(text = clip(it.text, SNAPSHOT_MESSAGE_TEXT_MAX)) },
        )

    /** The newest 50 posts; over [SNAPSHOT_BUDGET] bytes, histories are dropped
     *  from the oldest entry up, then the oldest entries themselves. */
    fun snapshot(decisions: List<NotifDecision>): NotifSnapshot {
        // Posts are sorted newest first, so the last index is the oldest entry; both trimming
        // loops work from that end.
        var posts = decisions.filterIsInstance<NotifDecision.Post>().map { it.body }
            .sortedByDescending { it.postTime }.take(NotifSnapshot.MAX_ITEMS).map { forSnapshot(it) }
        // Size is measured on the exact encoded bytes the snapshot would carry, and it is
        // re-encoded after every change.
        fun size() =
            protocolJson.encodeToString(NotifSnapshot.serializer(), NotifSnapshot(posts)).encodeToByteArray().size
        var index = posts.lastIndex
        // First pass: histories are removed one entry at a time, starting from the oldest. It
        // stops as soon as the budget is met, so newer entries keep theirs.
        while (size() > SNAPSHOT_BUDGET && index >= 0) {
            if (posts[index].messages != null)
                posts = posts.toMutableList().also { it[index] = it[index].copy(messages = null) }
            index--
        }
        // Second pass: whole oldest entries are dropped until the budget fits; an empty list is
        // the floor.
        while (size() > SNAPSHOT_BUDGET && posts.isNotEmpty()) posts = posts.dropLast(1)
        return NotifSnapshot(posts)
    }

    /** Identity of what a decision shows, for change detection; null for skips. */
    fun signature(d: NotifDecision): String? = when (d) {
        is NotifDecision.Skip -> null
        is NotifDecision.Post ->
            if (d.body.kind == NotifPosted.KIND_CALL)
                // Fields are joined with a NUL character so adjacent values cannot run together
                // into a false match. Call signatures leave out the text, so only title, state or
                // start time changes count as a new call.
                listOf(
                    "C", d.body.title, d.body.callState.orEmpty(), d.body.callStart?.toString().orEmpty(),
                ).joinToString("\u0000")
            else
                listOf(
                    "P", d.body.title, d.body.text, d.body.sub.orEmpty(), d.lastTime?.toString().orEmpty(),
                ).joinToString("\u0000")
        is NotifDecision.Code -> "O\u0000" + d.body.code
    }

    /** A message without a sender is the user's own. */
    fun selfMessage(hasSender: Boolean): Boolean = !hasSender
}
