/*
 * Hub of the notification side. The listener hands every posted and removed notification here,
 * the session attaches and detaches its Control, and the call service reports its calls and
 * controls. A posted notification is read into a NotifInput, decided by NotifRules, prepared and
 * checked by the tracker, and then sent live, kept in the encrypted backlog while the session is
 * down, or both when the Mac keeps an outbox. Notification work runs in order on one worker
 * thread; replies, actions and dials run on a second one, so they never wait behind image
 * encoding. attach also sends the snapshot and the backlog and starts the per-session feeds (SMS,
 * media, phone state, call log); detach stops them.
 */
package com.pelnefen.mitten.notif

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import com.pelnefen.mitten.link.CallGuard
import com.pelnefen.mitten.link.CallLogSync
import com.pelnefen.mitten.link.CallService
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.link.Listener
import com.pelnefen.mitten.link.MediaWatch
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.link.PhoneStatus
import com.pelnefen.mitten.protocol.ActionCode
import com.pelnefen.mitten.protocol.AppIcon
import com.pelnefen.mitten.protocol.Backlog
import com.pelnefen.mitten.protocol.BacklogPhotos
import com.pelnefen.mitten.protocol.CallActionInput
import com.pelnefen.mitten.protocol.CallActionPick
import com.pelnefen.mitten.protocol.CallDial
import com.pelnefen.mitten.protocol.CallDialResult
import com.pelnefen.mitten.protocol.CallLogBody
import com.pelnefen.mitten.protocol.CallState
import com.pelnefen.mitten.protocol.CallUpdate
import com.pelnefen.mitten.protocol.Capability
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.DialCode
import com.pelnefen.mitten.protocol.DialRules
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.MediaState
import com.pelnefen.mitten.protocol.MessageType
import com.pelnefen.mitten.protocol.NotifActionResult
import com.pelnefen.mitten.protocol.NotifAvatar
import com.pelnefen.mitten.protocol.NotifBacklog
import com.pelnefen.mitten.protocol.NotifBacklogAck
import com.pelnefen.mitten.protocol.NotifCallAction
import com.pelnefen.mitten.protocol.NotifDecision
import com.pelnefen.mitten.protocol.NotifHash
import com.pelnefen.mitten.protocol.NotifKey
import com.pelnefen.mitten.protocol.NotifPosted
import com.pelnefen.mitten.protocol.NotifReply
import com.pelnefen.mitten.protocol.NotifReplyResult
import com.pelnefen.mitten.protocol.NotifRules
import com.pelnefen.mitten.protocol.NotifSnapshot
import com.pelnefen.mitten.protocol.NotifTracker
import com.pelnefen.mitten.protocol.OtpBody
import com.pelnefen.mitten.protocol.PhoneState
import com.pelnefen.mitten.protocol.ReplyCode
import com.pelnefen.mitten.protocol.SentSeqs
import com.pelnefen.mitten.sms.SmsSync
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer

/**
 * 알림 쪽의 중심. 리스너가 넘긴 알림을 골라 맥에 보내고, 끊긴 동안은 백로그에 쌓으며,
 * 맥이 보낸 회신·동작·전화 걸기를 알림과 통화에 옮긴다.
 */
object NotifBridge {

    /** 알림 게시·삭제·스냅샷·백로그는 이 한 줄에서 차례로 처리한다. */
    private val work = Executors.newSingleThreadExecutor { r ->
        Thread(r, "notif-bridge").apply { isDaemon = true }
    }
    /** 회신·동작·전화 걸기와 메인 스레드에서 넘어온 보내기 — 그림 처리 뒤에 줄 서지 않게 따로 둔다. */
    private val acts = Executors.newSingleThreadExecutor { r ->
        Thread(r, "notif-act").apply { isDaemon = true }
    }

    private val tracker = NotifTracker()

    /** 지금 세션. 끊기면 null — 보내기는 모두 이 값을 보고 그만둔다. */
    @Volatile private var control: Control? = null
    /** 이번 세션에서 맥이 밝힌 기능. */
    @Volatile private var caps: Set<String> = emptySet()
    /** 이번 세션에서 실제로 보낸 백로그 seq. */
    @Volatile private var seqs = SentSeqs()

    // 이번 세션에서 이미 보낸 그림 열쇠·아바타·앱 아이콘. 새 세션마다 비운다.
    private val images: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val avatars: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val icons: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // ── 리스너 ──

    /** 리스너가 붙었다 — 세션이 있으면 지금 알림 목록을 다시 보낸다. */
    fun listenerConnected(listener: Listener) {
        val ctx = listener.applicationContext
        work.execute { guard("스냅샷") { if (control != null) snapshot(ctx) } }
    }

    fun posted(listener: Listener, sbn: StatusBarNotification, rankings: RankingMap?) {
        val ctx = listener.applicationContext
        work.execute { guard("게시") { post(ctx, sbn, rankings) } }
    }

    fun removed(key: String) {
        work.execute {
            // Only a key the tracker still remembers was ever decided for the Mac, so only that
            // one is withdrawn there.
            if (tracker.removed(key) && Capability.NOTIF in caps) {
                send(MessageType.NOTIF_REMOVED, NotifKey.serializer(), NotifKey(key))
            }
        }
    }

    // ── 세션 ──

    fun attach(context: Context, control: Control, caps: List<String>) {
        val ctx = context.applicationContext
        val accepted = caps.toSet()
        // 끊긴 동안에도 백로그를 쌓을지 정할 수 있게 맥의 기능을 저장해 둔다.
        PairingStore.saveMacCaps(ctx, accepted)
        this.caps = accepted
        images.clear(); avatars.clear(); icons.clear()
        seqs = NotifBacklogStore.connected()
        this.control = control
        work.execute {
            guard("스냅샷") { snapshot(ctx) }
            guard("백로그") { backlog(ctx) }
        }
        // 이미 진행 중인 통화와 통화 제어 상태를 새 세션에 알린다.
        callControls(CallService.available(), CallService.muted(), CallService.selfManaged())
        CallService.current().forEach(::callUpdate)
        SmsSync.start(ctx) { envelope, log, hashes ->
            sendAvatars(ctx, hashes)
            if (send(envelope)) LinkLog.i(log)
        }
        // MediaWatch calls back on the main thread, where a socket may not be written.
        MediaWatch.start(ctx) { state, pkg ->
            acts.execute {
                pkg?.let { sendIcon(ctx, it) }
                send(MessageType.MEDIA_STATE, MediaState.serializer(), state)
            }
        }
        if (Capability.PHONE_STATE in accepted) {
            PhoneStatus.start(ctx) { send(MessageType.PHONE_STATE, PhoneState.serializer(), it) }
        }
        CallLogSync.start(ctx) { send(MessageType.CALL_LOG, CallLogBody.serializer(), it) }
    }

    fun detach() {
        control = null
        SmsSync.stop()
        MediaWatch.stop()
        PhoneStatus.stop()
        CallLogSync.stop()
    }

    // ── 알림 게시 ──

    private fun post(ctx: Context, sbn: StatusBarNotification, rankings: RankingMap?) {
        // 끊긴 동안은 마지막으로 저장한 맥의 기능으로 판단한다. 페어가 없으면 할 일이 없다.
        val macCaps = if (control != null) caps else PairingStore.macCaps(ctx) ?: return
        val n = NotifReader.read(ctx, sbn, rankings)
        val now = System.currentTimeMillis()
        if (NotifRules.structuralSkip(n) == null) RecentApps.note(ctx, n.pkg, now)
        // 기기가 인증번호 알림 내용을 가렸는지 기억해 둔다.
        if (NotifRules.masked(n)) OtpMask.set(ctx, n.pkg)
        else if (NotifRules.unmaskedSensitive(n)) OtpMask.set(ctx, null)
        val app = AppLabels.label(ctx, n.pkg)
        val d = tracker.prepare(NotifRules.decide(n, app, NotifPrefs.sending(ctx), macCaps), now)
        if (d is NotifDecision.Skip) return
        val verdict = tracker.check(d, now)
        if (verdict != NotifTracker.Verdict.SEND) {
            LinkLog.i("NOTIF 안 보냄 k=${NotifHash.k(n.key)} ${verdict.log}")
            return
        }
        when (d) {
            is NotifDecision.Code ->
                if (send(MessageType.OTP, OtpBody.serializer(), d.body)) LinkLog.i("OTP 보냄 k=${NotifHash.k(n.key)}")
            is NotifDecision.Post -> deliver(ctx, d.body, sbn.notification.extras, macCaps)
            is NotifDecision.Skip -> Unit
        }
    }

    /**
     * 맥이 보관함(outbox)을 두면 알림을 먼저 백로그에 넣고 그 seq 를 실어 보낸다 — 접수 회신이
     * 오기 전에 끊겨도 다음 연결에서 다시 간다. 끊긴 동안은 백로그에만 넣는다.
     */
    private fun deliver(ctx: Context, body: NotifPosted, extras: Bundle, macCaps: Set<String>) {
        val withImages = Capability.NOTIF_IMAGE in macCaps
        val seq = if (Backlog.outbox(macCaps, body)) {
            NotifBacklogStore.add(ctx, body, extras, withImages).get()
        } else null
        if (control == null) return
        val filled = if (withImages) MessageImages.fill(ctx, body, extras, images) else body
        if (seq != null) {
            // 실어 보낸 그림은 이 seq 의 접수 회신과 함께 보관에서 내린다.
            BacklogImages.attached(BacklogPhotos.filled(body, filled).map { it to seq }, images)
            seqs.sent(listOf(seq))
        }
        sendIcon(ctx, body.pkg)
        sendAvatars(ctx, NotifRules.avatars(filled))
        if (send(MessageType.NOTIF_POSTED, NotifPosted.serializer(), filled.copy(seq = seq))) {
            LinkLog.i("NOTIF 보냄 k=${NotifHash.k(body.key)}" + (seq?.let { " seq=$it" } ?: ""))
        }
    }

    /** 지금 떠 있는 알림 전체를 한 번에 보내고, 중복 판단의 기준을 그것으로 다시 잡는다. */
    private fun snapshot(ctx: Context) {
        val listener = Listener.current() ?: return
        if (Capability.NOTIF !in caps) return
        val ranking = runCatching { listener.currentRanking }.getOrNull()
        val settings = NotifPrefs.sending(ctx)
        val now = System.currentTimeMillis()
        val decisions = listener.activeNotifications.orEmpty().mapNotNull { sbn ->
            runCatching {
                val n = NotifReader.read(ctx, sbn, ranking)
                tracker.prepare(NotifRules.decide(n, AppLabels.label(ctx, n.pkg), settings, caps), now)
            }.getOrNull()
        }
        tracker.reset(decisions)
        val snap = NotifRules.snapshot(decisions)
        snap.items.forEach { p -> sendIcon(ctx, p.pkg); sendAvatars(ctx, NotifRules.avatars(p)) }
        if (send(MessageType.NOTIF_SNAPSHOT, NotifSnapshot.serializer(), snap)) {
            LinkLog.i("NOTIF 스냅샷 n=${snap.items.size}")
        }
    }

    /** 쌓인 백로그를 묶음마다 보관된 그림을 채워 보낸다. */
    private fun backlog(ctx: Context) {
        val batches = NotifBacklogStore.pending(ctx).get()
        for (batch in batches) {
            val out = batch.filter { Backlog.outbox(caps, it.notif) }
            if (out.isEmpty()) continue
            val (items, photos) = BacklogPhotos.fill(
                out, images, Backlog.BATCH_BYTES - BacklogPhotos.FRAME_MARGIN,
            ) { id -> BacklogImages.load(ctx, id) }
            BacklogImages.attached(photos, images)
            seqs.sent(items.map { it.seq })
            if (!send(MessageType.NOTIF_BACKLOG, NotifBacklog.serializer(), NotifBacklog(items))) return
        }
    }

    /** 앱 아이콘은 세션마다 앱당 한 번. 못 만든 아이콘은 다음에 다시 해 본다. */
    private fun sendIcon(ctx: Context, pkg: String) {
        if (Capability.APP_ICON !in caps || pkg in icons) return
        val png = AppIcons.base64(ctx, pkg) ?: return
        if (send(MessageType.APP_ICON, AppIcon.serializer(), AppIcon(pkg, png))) icons.add(pkg)
    }

    /** 아바타도 세션마다 해시당 한 번. */
    private fun sendAvatars(ctx: Context, hashes: List<String>) {
        if (Capability.NOTIF_AVATAR !in caps) return
        for (hash in hashes) {
            if (hash in avatars) continue
            val image = Avatars.base64(ctx, hash) ?: continue
            if (send(MessageType.NOTIF_AVATAR, NotifAvatar.serializer(), NotifAvatar(hash, image))) avatars.add(hash)
        }
    }

    // ── 통화 ──

    /** 통화 상태가 바뀌었다 — 전화 앱 알림을 지금 통화 상태로 다시 판단한다. */
    fun recheckCalls(ctx: Context) {
        val app = ctx.applicationContext
        work.execute {
            val listener = Listener.current() ?: return@execute
            val ranking = runCatching { listener.currentRanking }.getOrNull()
            listener.activeNotifications.orEmpty()
                .filter { it.notification.category == Notification.CATEGORY_CALL }
                .forEach { sbn -> guard("통화 다시") { post(app, sbn, ranking) } }
        }
    }

    /** 통화 서비스의 콜백은 메인 스레드에서 오므로 보내기는 넘겨서 한다. */
    fun callControls(available: Boolean, muted: Boolean, selfManaged: Boolean) {
        acts.execute {
            send(MessageType.CALL_STATE, CallState.serializer(), CallState(available, muted, selfManaged))
        }
    }

    fun callUpdate(u: CallUpdate) {
        if (send(MessageType.CALL_UPDATE, CallUpdate.serializer(), u)) {
            LinkLog.i("CALL 보냄 id=${u.id} state=${u.state}")
        }
    }

    // ── 맥이 보낸 요청 ──

    fun backlogAck(ctx: Context, m: Envelope) {
        val upTo = runCatching { m.body(NotifBacklogAck.serializer()).upTo }.getOrNull() ?: return
        NotifBacklogStore.ack(ctx, upTo)
    }

    fun dismiss(m: Envelope) {
        val key = runCatching { m.body(NotifKey.serializer()).key }.getOrNull() ?: return
        val listener = Listener.current() ?: return
        runCatching { listener.cancelNotification(key) }
            .onFailure { LinkLog.i("NOTIF 지우기 실패 k=${NotifHash.k(key)} ${it.javaClass.simpleName}") }
    }

    /** 알림의 답장 칸에 글을 넣어 보낸다. 결과는 notif.reply.result. */
    fun reply(ctx: Context, control: Control, m: Envelope) {
        val app = ctx.applicationContext
        acts.execute {
            // A body that fails to parse has no key to answer for, so it is dropped.
            val req = runCatching { m.body(NotifReply.serializer()) }.getOrNull() ?: return@execute
            val result = try {
                replyNow(app, req)
            } catch (e: Exception) {
                LinkLog.i("REPLY 예외 ${e.javaClass.simpleName}")
                NotifReplyResult(false, ReplyCode.SEND_FAILED)
            }
            LinkLog.i("REPLY k=${NotifHash.k(req.key)} " + if (result.ok) "ok" else "code=${result.code}")
            runCatching {
                control.send(MessageType.NOTIF_REPLY_RESULT, NotifReplyResult.serializer(), result, re = m.id)
            }
        }
    }

    private fun replyNow(ctx: Context, req: NotifReply): NotifReplyResult {
        val sbn = active(req.key) ?: return NotifReplyResult(false, ReplyCode.NOT_FOUND)
        val index = NotifRules.replyAction(NotifReader.read(ctx, sbn, null).actions)
            ?: return NotifReplyResult(false, ReplyCode.NO_REPLY_ACTION)
        val action = sbn.notification.actions[index]
        val inputs = action.remoteInputs.orEmpty().filter { it.allowFreeFormInput }
        if (inputs.isEmpty()) return NotifReplyResult(false, ReplyCode.NO_REPLY_ACTION)
        val results = Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, req.text) } }
        val intent = Intent()
        RemoteInput.addResultsToIntent(inputs.toTypedArray(), intent, results)
        // 보내기 전에 적어 두어야 곧이어 돌아오는 메아리를 알아본다.
        tracker.replied(req.key, System.currentTimeMillis(), req.text)
        action.actionIntent.send(ctx, 0, intent)
        return NotifReplyResult(true)
    }

    /** 알림의 동작(읽음·다시 걸기)이나 통화 동작을 실행한다. 결과는 notif.action.result. */
    fun action(ctx: Context, control: Control, m: Envelope) {
        val app = ctx.applicationContext
        acts.execute {
            val req = runCatching { m.body(NotifCallAction.serializer()) }.getOrNull() ?: return@execute
            val result = try {
                actNow(app, req)
            } catch (e: Exception) {
                LinkLog.i("ACTION 예외 ${e.javaClass.simpleName}")
                NotifActionResult(false, ActionCode.SEND_FAILED)
            }
            LinkLog.i("ACTION ${req.action} k=${NotifHash.k(req.key)} " + if (result.ok) "ok" else "code=${result.code}")
            runCatching {
                control.send(MessageType.NOTIF_ACTION_RESULT, NotifActionResult.serializer(), result, re = m.id)
            }
        }
    }

    private fun actNow(ctx: Context, req: NotifCallAction): NotifActionResult {
        // 벨 끄기는 어느 알림이든 같은 일이다.
        if (req.action == NotifCallAction.SILENCE) {
            return if (CallGuard.silenceRing(ctx)) NotifActionResult(true)
            else NotifActionResult(false, ActionCode.SEND_FAILED)
        }
        // call.update 로 알린 통화는 "incall:<id>" 키로 온다.
        CallUpdate.idOf(req.key)?.let { id ->
            if (!CallService.has(id)) return NotifActionResult(false, ActionCode.NOT_FOUND)
            return done(CallService.perform(req.action, req.digit, id))
        }
        when (req.action) {
            NotifCallAction.MUTE, NotifCallAction.UNMUTE, NotifCallAction.DTMF ->
                return done(CallService.perform(req.action, req.digit))
        }
        val sbn = active(req.key) ?: return NotifActionResult(false, ActionCode.NOT_FOUND)
        val n = sbn.notification
        val actions = n.actions.orEmpty()
        val extras = n.extras
        val pick = NotifRules.callAction(
            req.action,
            CallActionInput(
                declineIntent = extras.containsKey(Notification.EXTRA_DECLINE_INTENT),
                answerIntent = extras.containsKey(Notification.EXTRA_ANSWER_INTENT),
                hangUpIntent = extras.containsKey(Notification.EXTRA_HANG_UP_INTENT),
                titles = actions.map { it.title?.toString() },
                semantics = actions.map { it.semanticAction },
            ),
        ) ?: return NotifActionResult(false, ActionCode.NO_ACTION)
        return when (pick.how) {
            CallActionPick.ANSWER_INTENT -> fire(ctx, extras, Notification.EXTRA_ANSWER_INTENT)
            CallActionPick.DECLINE_INTENT -> fire(ctx, extras, Notification.EXTRA_DECLINE_INTENT)
            CallActionPick.HANGUP_INTENT -> fire(ctx, extras, Notification.EXTRA_HANG_UP_INTENT)
            CallActionPick.TELECOM -> telecom(ctx, req.action)
            else -> pick.index?.let { actions.getOrNull(it) }?.actionIntent?.let { fire(ctx, it) }
                ?: NotifActionResult(false, ActionCode.NO_ACTION)
        }
    }

    private fun fire(ctx: Context, extras: Bundle, key: String): NotifActionResult =
        extras.getParcelable(key, PendingIntent::class.java)?.let { fire(ctx, it) }
            ?: NotifActionResult(false, ActionCode.NO_ACTION)

    private fun fire(ctx: Context, intent: PendingIntent): NotifActionResult {
        intent.send(ctx, 0, null)
        return NotifActionResult(true)
    }

    /** 알림에 맞는 버튼이 없으면 통화 서비스로, 그것도 없으면 TelecomManager 로 받거나 끊는다. */
    private fun telecom(ctx: Context, action: String): NotifActionResult {
        if (CallService.bound()) return done(CallService.perform(action, null))
        val tm = ctx.getSystemService(TelecomManager::class.java)
            ?: return NotifActionResult(false, ActionCode.NO_ACTION)
        if (ctx.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            return NotifActionResult(false, ActionCode.NO_PERMISSION)
        }
        @Suppress("deprecation")
        val ok = when (action) {
            NotifCallAction.ANSWER -> { tm.acceptRingingCall(); true }
            else -> tm.endCall()
        }
        return done(ok)
    }

    private fun done(ok: Boolean) =
        if (ok) NotifActionResult(true) else NotifActionResult(false, ActionCode.NO_ACTION)

    /** 맥이 요청한 번호로 전화를 건다. 결과는 call.dial.result. */
    fun dial(ctx: Context, control: Control, m: Envelope) {
        val app = ctx.applicationContext
        acts.execute {
            val raw = runCatching { m.body(CallDial.serializer()).number }.getOrNull()
            val result = try {
                dialNow(app, raw)
            } catch (e: SecurityException) {
                CallDialResult(false, DialCode.NO_PERMISSION)
            } catch (e: Exception) {
                LinkLog.i("DIAL 예외 ${e.javaClass.simpleName}")
                CallDialResult(false, DialCode.SEND_FAILED)
            }
            LinkLog.i("DIAL " + if (result.ok) "ok" else "code=${result.code}")
            runCatching {
                control.send(MessageType.CALL_DIAL_RESULT, CallDialResult.serializer(), result, re = m.id)
            }
        }
    }

    private fun dialNow(ctx: Context, raw: String?): CallDialResult {
        val number = DialRules.number(raw) ?: return CallDialResult(false, DialCode.BAD_NUMBER)
        // 전화 기능을 꺼 두었거나 동의가 없으면 걸지 않는다.
        if (!NotifPrefs.sending(ctx).callAlerts) return CallDialResult(false, DialCode.DISABLED)
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return CallDialResult(false, DialCode.NO_PERMISSION)
        }
        val tm = ctx.getSystemService(TelecomManager::class.java)
            ?: return CallDialResult(false, DialCode.SEND_FAILED)
        tm.placeCall(Uri.fromParts("tel", number, null), Bundle())
        return CallDialResult(true)
    }

    // ── 공용 ──

    private fun active(key: String): StatusBarNotification? {
        val listener = Listener.current() ?: return null
        return runCatching { listener.getActiveNotifications(arrayOf(key)) }.getOrNull()?.firstOrNull()
    }

    /** 세션이 없으면 false. 보내다 실패해도 세션 쪽이 끊김을 알아차리므로 기록만 남긴다. */
    private fun <T> send(type: String, serializer: KSerializer<T>, body: T): Boolean {
        val c = control ?: return false
        return send(c) { it.send(type, serializer, body) }
    }

    private fun send(envelope: Envelope): Boolean {
        val c = control ?: return false
        return send(c) { it.send(envelope) }
    }

    private inline fun send(c: Control, block: (Control) -> Unit): Boolean = try {
        block(c)
        true
    } catch (e: Exception) {
        LinkLog.i("NOTIF 보내기 실패 ${e.javaClass.simpleName}")
        false
    }

    private inline fun guard(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            LinkLog.i("NOTIF $what 실패 ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
