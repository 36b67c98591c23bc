/*
 * Pure decision functions and constants for the onboarding flow: callers pass in facts read from
 * the device, such as grant flags, pending card ids, the saved step and timestamps, and get back
 * which card, screen or branch to take. Required and optional card ids share one string keyspace,
 * so one pendingStep value can name either kind. guideCards narrows pending ids to required ones,
 * withImpliedListener may add listener after cdm, and resume reuses guideCards to decide whether a
 * saved card is still due. Optional cards take a separate path through optionalRows and
 * optionalQueue, always in OPTIONAL order.
 */
package com.pelnefen.mitten.protocol

/**
 * 온보딩 절차의 순수 결정·상수. Android 의존 없음.
 *
 * 화면이 실제 권한을 읽어 뽑은 값(권한 grant 여부·미수락 카드 목록·pendingStep 등)을
 * 입력으로 받아, 어떤 화면·분기를 취할지만 결정한다.
 */
object OnboardingRules {

    // pendingStep 값 — 필수 카드 id 와 optional 카드 id 를 한 keyspace 로 쓴다.
    const val CDM = "cdm"
    /**
     * These ids must stay distinct, because REQUIRED and OPTIONAL membership, handled sets and
     * saved steps are all matched by plain string equality.
     */
    const val LISTENER = "listener"
    const val NOTIF = "notif"
    const val SLEEP = "sleep"
    const val SMS = "sms"
    const val CALL = "call"
    const val RING = "ring"
    const val CALL_LOG = "call_log"

    /** 설정 화면에서 돌아온 것으로 보는 최소 경과 시간(ms). */
    const val RETURN_MIN_MS = 700L

    /** 필수 카드 (cdm→listener→notif→sleep). */
    val REQUIRED = setOf(CDM, LISTENER, NOTIF, SLEEP)

    /** optional 카드, 표시 순서대로(sms→call→ring→call_log). */
    val OPTIONAL: List<String> = listOf(SMS, CALL, RING, CALL_LOG)

    /** optional 카드 중 기본으로 켜 두는 것 — 문자(sms)와 전화(call). */
    val OPTIONAL_DEFAULT_ON: Set<String> = setOf(SMS, CALL)

    /**
     * 사이드로드(비-스토어 설치) 판정. 설치자를 모르면 사이드로드로 보지 않는다.
     * 자기 패키지가 설치자이거나 신뢰 목록 밖의 설치자면 사이드로드로 본다.
     */
    fun sideloaded(installer: String?, ownPackage: String): Boolean {
        // A null installer is not in the set, so trusted is false here, but the null check below
        // still makes an unknown installer count as not sideloaded.
        val trusted = installer in TRUSTED_INSTALLERS
        // For example, installer com.android.vending gives false, while the app's own package or
        // any unlisted store gives true.
        return installer != null && (installer == ownPackage || !trusted)
    }
    /** 신뢰하는 설치자 — Play 스토어와 shell. */
    private val TRUSTED_INSTALLERS = setOf("com.android.vending", "com.android.shell")

    /**
     * 안내(guide) 큐 = 미수락 카드 중 필수(REQUIRED) 카드만, 이미 처리한([handled]) 카드는 뺀다.
     */
    fun guideCards(pending: List<String>, handled: Set<String> = emptySet()): List<String> =
        pending.filter { it in REQUIRED && it !in handled }

    /**
     * cdm 이 큐에 있고 [LISTENER] 가 큐에 없으며 아직 부여되지 않았으면, cdm 바로 뒤에 [LISTENER] 를
     * 끼워 넣는다. 그 밖에는 [cards] 를 그대로 돌려준다.
     */
    fun withImpliedListener(cards: List<String>, listenerGranted: Boolean): List<String> {
        // The list comes back unchanged when cdm is absent, listener is already queued, or it is
        // already granted, so listener is never added twice.
        if (CDM !in cards || LISTENER in cards || listenerGranted) return cards
        // indexOf finds the first cdm; for [cdm, notif], at is 1 and the result is [cdm, listener,
        // notif].
        val at = cards.indexOf(CDM) + 1 // cdm 직후
        // take and drop at the same index keep every other card in its original order.
        return cards.take(at) + LISTENER + cards.drop(at)
    }

    /**
     * "나중에"로 건너뛸 때 함께 건너뛰는 카드. cdm 은 listener 도 함께 건너뛴다.
     */
    fun skippedByLater(step: String): Set<String> = if (step == CDM) setOf(CDM, LISTENER) else setOf(step)

    /**
     * 리스너 설정에서 돌아왔을 때의 분기 — 부여됐으면 다음 카드, 사이드로드면 제한 설정 안내,
     * 그 밖에는 아직 꺼진 상태.
     */
    fun afterListenerReturn(granted: Boolean, sideloaded: Boolean): ListenerReturn = when {
        // The order matters: a granted listener moves on even on a sideloaded install, and only an
        // ungranted listener on a sideloaded install gets the restricted-settings guide.
        granted -> ListenerReturn.NEXT
        sideloaded -> ListenerReturn.RESTRICTED_GUIDE
        else -> ListenerReturn.STILL_OFF
    }
    enum class ListenerReturn { NEXT, RESTRICTED_GUIDE, STILL_OFF }

    /**
     * 진행 중인 단계로 붙들어 둘지 — 단계가 있고 cdm 이 아닐 때만.
     */
    fun keepInFlight(step: String?): Boolean = step != null && step != CDM

    /**
     * 화면 복귀 시 저장된 화면을 다시 보일지([SHOW_SAVED]), 다음으로 넘어갈지([NEXT]).
     */
    enum class Resume { SHOW_SAVED, NEXT }

    /**
     * 복귀 결정.
     * - CARD: 저장된 단계가 아직 안내 큐([guideCards])에 있으면 다시 보이고, 아니면 다음으로.
     * - LISTENER_OFF: 리스너가 부여됐으면 다음으로, 아니면 다시 보인다.
     * - 그 밖의 화면: 다시 보인다.
     */
    fun resume(
        screen: String, step: String?, pending: List<String>, handled: Set<String>,
        listenerGranted: Boolean
    ): Resume = when {
        // Screen names are compared as raw strings, so any value other than CARD or LISTENER_OFF
        // falls to SHOW_SAVED. For CARD with step notif, pending [notif, sms] and nothing handled,
        // notif is still in the guide queue, so it is shown again; a null step always gives NEXT.
        screen == "CARD" ->
            if (step != null && step in guideCards(pending, handled)) Resume.SHOW_SAVED
            else Resume.NEXT
        // LISTENER_OFF with the listener still off does not match here and falls to the else
        // branch, which shows the saved screen again.
        screen == "LISTENER_OFF" && listenerGranted -> Resume.NEXT
        else -> Resume.SHOW_SAVED
    }

    /**
     * "이후 켜기" 에 노출할 optional 카드 — pending(미수락)인 것만 [OPTIONAL] 순서대로.
     */
    fun optionalRows(pending: List<String>): List<String> = OPTIONAL.filter { it in pending }

    /**
     * [optionalRows] 중에서 사용자가 고른 것만 큐에 넣는다.
     */
    fun optionalQueue(rows: List<String>, chosen: Set<String>): List<String> =
        rows.filter { it in chosen }

    /** 시연 카드 종류. */
    enum class Try { SMS, SHARE, OTP, REPLY }

    /**
     * 시연 카드 목록 — SMS 가 켜져 있으면 [Try.SMS], 아니면 [Try.REPLY] 를 앞에 두고
     * 공유([Try.SHARE])·인증번호([Try.OTP]) 카드를 잇는다.
     */
    fun tryCards(smsOn: Boolean): List<Try> =
        if (smsOn) listOf(Try.SMS, Try.SHARE, Try.OTP)
        else listOf(Try.REPLY, Try.SHARE, Try.OTP)

    /**
     * 알림 권한을 지금 요청할지 — 미부여·미요청이고 소개 화면이 떠 있지 않을 때.
     */
    fun askNotifNow(granted: Boolean, asked: Boolean, introVisible: Boolean): Boolean =
        !granted && !asked && !introVisible

    /**
     * 알림 권한이 막혔는지 — 요청했는데 부여되지 않았고 rationale 도 보일 수 없을 때.
     */
    fun notifBlocked(granted: Boolean, asked: Boolean, showRationale: Boolean): Boolean =
        !granted && asked && !showRationale

    /**
     * 보류된 안내를 다시 열지 — 보류 중이고 페어링돼 있을 때.
     */
    fun reopenGuide(guidePending: Boolean, paired: Boolean): Boolean = guidePending && paired

    /**
     * 지금 돌아갈지 — 콜드 스타트이고 화면을 거쳐 온 것이 아닐 때.
     */
    fun returnNow(coldStart: Boolean, viaScreen: Boolean): Boolean =
        coldStart && !viaScreen

    /**
     * 설정 화면에서 돌아온 것인지 — 띄운 시각이 있고, 시계가 거꾸로 갔거나 [RETURN_MIN_MS] 보다 오래 지났을 때.
     */
    fun returnedFromScreen(now: Long, launchedAt: Long): Boolean =
        launchedAt != 0L && (now < launchedAt || now - launchedAt > RETURN_MIN_MS)

    /**
     * 소개 화면을 보일지 — 아직 안 봤고 페어링 전일 때.
     */
    fun showIntro(introSeen: Boolean, paired: Boolean): Boolean = !introSeen && !paired

}
