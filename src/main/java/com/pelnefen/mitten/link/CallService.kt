/*
 * Tracks the calls the system hands to this in-call service and sends each as a CallUpdate through
 * NotifBridge, keyed by a short random id per Call. Every call event goes through publish, which
 * builds the update on the calling thread and then hands contact lookup and sending to one shared
 * worker thread, so updates go out in order. An app call that mirrors a regular call with the same
 * number is hidden: it is never sent, and if it was already sent it is closed as ended. Each id
 * gets at most one ended update, and nothing is sent for it after that. The companion exposes the
 * bound instance so outside code can answer, hang up, decline, mute, send tones and read the
 * current state.
 */
package com.pelnefen.mitten.link

import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import com.pelnefen.mitten.notif.NotifBridge
import com.pelnefen.mitten.notif.NotifPrefs
import com.pelnefen.mitten.protocol.CallUpdate
import com.pelnefen.mitten.protocol.DialRules
import com.pelnefen.mitten.protocol.InCallRules
import com.pelnefen.mitten.sms.SmsReader
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class CallService : InCallService() {

  /**
   * Holds one entry per live Call. Entries are added in onCallAdded and dropped in onCallRemoved
   * or onUnbind. byId scans these entries to go from an id back to its Call.
   */
  private val ids = ConcurrentHashMap<Call, String>()
  /**
   * Holds the last non-ended update sent for each id. It is used to skip duplicate sends, as a
   * fallback for call direction, and by current(); the entry is removed once ended goes out.
   */
  private val sent = ConcurrentHashMap<String, CallUpdate>()

  // id별 연락처 이름 캐시 (없으면 빈 문자열).
  private val names = ConcurrentHashMap<String, String>()

  // 같은 번호의 일반 통화를 비추는 앱 통화 id. 이 id는 보내지 않는다.
  private val hidden = ConcurrentHashMap.newKeySet<String>()

  // id별 마지막으로 기록한 상태. 상태가 바뀔 때만 로그를 남긴다.
  private val loggedState = HashMap<String, String>()
  /**
   * A single callback object shared by all calls, registered in onCallAdded and unregistered in
   * onCallRemoved.
   */
  private val watch = object : Call.Callback() {
    override fun onStateChanged(call: Call, state: Int) {
      val id = ids[call]
      LinkLog.i("INCALL 상태 바뀜 id=${id ?: "-"} state=$state")
      if (id != null) publish(call, id, "state")
      // The ringer is restored only when no visible call is still ringing, so a second incoming
      // call keeps its ringing state.
      if (!isRinging(state) && ringing() == null) CallGuard.restoreRing(this@CallService, "state")
      NotifBridge.recheckCalls(this@CallService)
    }
    override fun onDetailsChanged(call: Call, details: Call.Details) {
      ids[call]?.let { publish(call, it, "details") }
    }
  }

  // ended를 이미 보낸 id. ended는 id당 한 번만 보낸다.
  private val endedSent = HashSet<String>()

  /**
   * Holds the last mute state pushed to NotifBridge; updateMuted compares against it so controls
   * are resent only when the state changes.
   */
  @Volatile private var mutedNow = false

  private fun micMuted(): Boolean =
    getSystemService(AudioManager::class.java)?.isMicrophoneMute == true

  override fun onBind(intent: Intent?): IBinder? {
    val binder = super.onBind(intent)
    LinkLog.init(this)
    CallGuard.recover(this)
    // The companion functions see the service only from this point until onUnbind clears it.
    instance = this
    LinkLog.i("INCALL 바인딩됨")
    return binder
  }

  override fun onUnbind(intent: Intent?): Boolean {
    if (CallGuard.micMutedByUs(this)) CallGuard.micMute(this, false)
    CallGuard.restoreRing(this, "unbind")
    // Sends ended for every tracked call before the map is cleared, so the receiver is not left
    // showing calls that are no longer tracked.
    ids.forEach { (call, id) -> publish(call, id, "unbind", forceEnded = true) }
    ids.clear()
    loggedState.clear()
    instance = null
    LinkLog.i("INCALL 해제")
    NotifBridge.callControls(false, false, false)
    return super.onUnbind(intent)
  }

  override fun onCallAdded(call: Call) {
    // The id is the first 8 characters of a random UUID, for example "3f2a9c1b".
    val id = UUID.randomUUID().toString().take(8)
    ids[call] = id
    val self = isSelfManaged(call)
    val acct = call.details.accountHandle?.componentName?.packageName ?: "-"
    LinkLog.i("INCALL 통화 추가 id=$id self_managed=$self acct=$acct")
    call.registerCallback(watch)
    // Hidden state is worked out before the first publish, so a mirroring app call is never sent
    // as added.
    refreshHidden()
    publish(call, id, "added")
    NotifBridge.callControls(true, mutedNow, selfManaged())
  }

  override fun onCallRemoved(call: Call) {
    call.unregisterCallback(watch)
    ids.remove(call)?.let { id ->
      publish(call, id, "removed", forceEnded = true)
      loggedState.remove(id)
    }
    if (isSelfManaged(call)) {
      // 남은 앱 통화가 없으면 직접 건 마이크 음소거를 푼다.
      if (CallGuard.micMutedByUs(this) && visible().none { isSelfManaged(it) }) {
        CallGuard.micMute(this, false)
        updateMuted(micMuted())
      }
    }
    if (ringing() == null) CallGuard.restoreRing(this, "removed")
    NotifBridge.callControls(calls.isNotEmpty(), mutedNow, selfManaged())
  }

  private fun refreshHidden() {
    val entries = ids.entries.toList()
    // InCallRules.hidden returns indices into the list it was given; using the same snapshot for
    // lookup keeps those indices matched to their Call and id.
    InCallRules.hidden(entries.map { (call, _) -> InCallRules.Seen(isSelfManaged(call), number(call)) })
      .forEach { i ->
        val (call, id) = entries[i]
        // add returns false for an id that is already hidden, so each id is logged and closed only
        // once.
        if (hidden.add(id)) {
          LinkLog.i("CALL 통화 서비스 숨김 id=$id(같은 번호 일반 통화를 비추는 앱 통화)")
          // 이미 보낸 통화라면 ended로 닫는다.
          if (sent[id] != null) publish(call, id, "hidden", forceEnded = true, evenHidden = true)
        }
      }
  }

  private fun number(call: Call): String? =
    call.details.handle?.schemeSpecificPart?.let { DialRules.number(it) }

  private fun publish(call: Call, id: String, why: String, forceEnded: Boolean = false, evenHidden: Boolean = false) {
    if (id in hidden && !evenHidden) return
    val d = call.details
    // A state that InCallRules.state maps to null produces no update at all.
    val st = if (forceEnded) "ended" else InCallRules.state(stateOf(call)) ?: return
    // If the system reports no direction, the direction already sent is kept; for a call never
    // sent, it counts as incoming only while ringing.
    val incoming = when (d.callDirection) {
      Call.Details.DIRECTION_INCOMING -> true
      Call.Details.DIRECTION_OUTGOING -> false
      else -> sent[id]?.incoming ?: isRinging(stateOf(call))
    }
    val self = isSelfManaged(call)
    val number = number(call)
    val phoneName = d.contactDisplayName?.takeIf { it.isNotBlank() }
    val cause = if (st == "ended") {
      InCallRules.cause(d.disconnectCause?.code ?: 0)
    } else null
    // put returns the previous value, so repeated "details" events while a call stays active write
    // one log line, not many.
    if (loggedState.put(id, st) != st) {
      val dir = if (incoming) "in" else "out"
      val num = if (number != null) "있음" else "없음"
      val causeMsg = cause?.let { " cause=$it" } ?: ""
      LinkLog.i("CALL 통화 서비스 id=$id state=$st dir=$dir self_managed=$self 번호=$num$causeMsg why=$why")
    }
    // A time of zero or less becomes null and is not sent.
    val created = d.creationTimeMillis.takeIf { it > 0 }
    val connected = d.connectTimeMillis.takeIf { it > 0 }
    val base =
      CallUpdate(
        id, st, incoming, number, null, created, connected, self,
        if (self) d.accountHandle?.componentName?.packageName else null,
        cause
      )
    val ctx = applicationContext

    // 연락처 조회와 전송은 전용 스레드에서 순서대로 처리한다.
    updates.execute {
      // The call-alerts setting is read on the worker thread for each update; InCallRules.publish
      // also gets whether this update is ended and whether the id was sent before.
      if (!InCallRules.publish(NotifPrefs.sending(ctx).callAlerts, base.state == "ended", sent.containsKey(id))) return@execute
      val contactName = phoneName ?: number?.let { n ->
        names.getOrPut(id) { SmsReader.Contacts(ctx).name(n).orEmpty() }.takeIf { it.isNotEmpty() }
      }
      val update = base.copy(name = contactName)
      if (update.state == "ended") {
        if (!endedSent.add(id)) return@execute
        sent.remove(id)
        names.remove(id)
      } else {
        // Drops updates for ids already ended or hidden since they were queued, and updates equal
        // to the last one sent.
        if (id in endedSent || id in hidden || sent[id] == update) return@execute
        sent[id] = update
      }
      NotifBridge.callUpdate(update)
    }
  }

  override fun onMuteStateChanged(isMuted: Boolean) {
    updateMuted(isMuted)
  }

  @Deprecated("Android 14 부터 onMuteStateChanged")
  override fun onCallAudioStateChanged(audioState: CallAudioState) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      updateMuted(audioState.isMuted)
    }
  }

  /**
   * Both the telecom callbacks and perform's direct mic path feed in here.
   */
  private fun updateMuted(muted: Boolean) {
    if (muted == mutedNow) return
    mutedNow = muted
    NotifBridge.callControls(calls.isNotEmpty(), muted, selfManaged())
  }

  companion object {
    @Volatile private var instance: CallService? = null

    private fun isSelfManaged(c: Call) = c.details.hasProperty(Call.Details.PROPERTY_SELF_MANAGED)

    // 숨긴 통화를 뺀 현재 통화 목록.
    private fun visible(): List<Call> =
      instance?.let { s -> s.calls.filter { c -> s.ids[c]?.let { it !in s.hidden } ?: true } }.orEmpty()

    // 주어진 상태 순서대로 먼저 맞는 통화를 찾는다.
    private fun call(vararg states: Int): Call? {
      val list = visible()
      // The order of states decides the result: with a dialing call listed first and an active
      // call second, call(STATE_ACTIVE, STATE_DIALING) returns the active one.
      return states.asSequence().mapNotNull { st -> list.firstOrNull { stateOf(it) == st } }.firstOrNull()
    }

    private fun stateOf(c: Call) = c.details.state
    private fun active() = call(Call.STATE_ACTIVE, Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_HOLDING)
    private fun ringing() = call(Call.STATE_RINGING, Call.STATE_SIMULATED_RINGING)

    private fun byId(id: String): Call? = instance?.let { s ->
      s.ids.entries.firstOrNull { it.value == id }?.key
    }

    @Throws(InterruptedException::class)
    fun perform(action: String, digit: String?, id: String? = null): Boolean {
      val s = instance ?: return false
      val target: Call? = if (id != null) (byId(id) ?: return false) else null
      return when (action) {
        "answer" -> {
          (target ?: ringing())
            ?.takeIf { isRinging(stateOf(it)) }
            ?.let { it.answer(VideoProfile.STATE_AUDIO_ONLY); true }
            ?: false
        }
        "hangup" -> {
          (target ?: active())?.takeIf { stateOf(it) != Call.STATE_DISCONNECTED }
            ?.let { it.disconnect(); true } ?: false
        }
        "decline" -> {
          (target ?: ringing())?.takeIf { isRinging(stateOf(it)) }
            ?.let { it.reject(false, null); true } ?: false
        }
        "mute", "unmute" -> {
          if (s.calls.isEmpty()) return false
          val on = action == "mute"
          s.setMuted(on)
          // 앱 통화는 마이크를 직접 음소거한다.
          if (target?.let { isSelfManaged(it) } ?: selfManaged() || (!on && CallGuard.micMutedByUs(s))) {
            CallGuard.micMute(s, on)
            s.updateMuted(s.micMuted())
          }
          true
        }
        "dtmf" -> {
          // Only a single character out of 0-9, * and # is accepted; "12" or "a" returns false.
          val ch = digit?.singleOrNull()?.takeIf { it in "0123456789*#" } ?: return false
          val t = (target ?: call(Call.STATE_ACTIVE))
            ?.takeIf { stateOf(it) == Call.STATE_ACTIVE } ?: return false
          LinkLog.i("INCALL 톤 self_managed=${isSelfManaged(t)} ms=250")
          // A 250 ms tone followed by an 80 ms pause, so back-to-back requests give separate
          // tones.
          t.playDtmfTone(ch); Thread.sleep(TONE_MS); t.stopDtmfTone(); Thread.sleep(TONE_GAP_MS)
          true
        }
        else -> false
      }
    }

    private fun isRinging(st: Int) =
      st == Call.STATE_RINGING || st == Call.STATE_SIMULATED_RINGING

    /**
     * Every send runs on this one thread. It is a daemon thread, so it does not keep the process
     * alive.
     */
    private val updates = Executors.newSingleThreadExecutor { r ->
      Thread(r, "incall-update").apply { isDaemon = true }
    }

    fun current(): List<CallUpdate> =
      instance?.sent?.values?.filter { it.state != "ended" }.orEmpty()

    // 아직 끝나지 않은 보낸 통화를 모두 ended로 닫는다.
    fun callsOff() {
      val s = instance ?: return
      // Queued behind any pending publishes. endedSent stops an id already closed by publish from
      // being closed again, and the last sent update is reused without a new lookup.
      updates.execute {
        s.sent.toList().forEach { (id, last) ->
          if (!s.endedSent.add(id)) return@forEach
          s.sent.remove(id); s.names.remove(id)
          NotifBridge.callUpdate(last.copy(state = "ended"))
        }
      }
    }

    private const val TONE_MS = 250L
    private const val TONE_GAP_MS = 80L

    /**
     * Counts any call that is not disconnected, including hidden ones.
     */
    fun available() = instance?.calls.orEmpty().any { stateOf(it) != Call.STATE_DISCONNECTED }

    fun has(id: String) = byId(id) != null

    fun bound() = instance != null

    /**
     * Returns null when the service is not bound, and false when it is bound but nothing is
     * ringing.
     */
    fun ringingNow(): Boolean? = instance?.let { ringing() != null }

    fun muted(): Boolean = instance?.mutedNow == true

    /**
     * Checks the active call first, then a ringing one, then the first visible call; returns false
     * when there is none or the service is not bound.
     */
    fun selfManaged() = (active() ?: ringing() ?: instance?.let { visible().firstOrNull() })
      ?.let { isSelfManaged(it) } == true
  }
}
