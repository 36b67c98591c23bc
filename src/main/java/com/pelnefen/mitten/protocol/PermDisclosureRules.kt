/*
 * Pure decisions for permission disclosure: every gate compares the stored consent version with
 * CONSENT_VERSION through needsConsent, so raising that constant disallows every feature and shows
 * every card again until a newer version is recorded. migrate seeds consent only on update
 * installs.
 */
package com.pelnefen.mitten.protocol

/**
 * 권한 고지의 순수 결정 엔진.
 *
 * 단계 키: "sms" = 문자, "call" = 전화, "call_log" = 통화 기록, "listener" = 알림 수신
 * (카드 전용 — [STEPS] 에는 없고 [CARDS] 에만 있음).
 */
object PermDisclosureRules {
/** 현재 고지 버전. */
const val CONSENT_VERSION = 1

/** 고지를 제시할 기능 단계 — 알림 리스너 제외. */
val STEPS: Set<String> = setOf("sms", "call", "call_log")

/** 고지 카드 키 집합 — 기능 단계 + "listener". */
val CARDS: Set<String> = STEPS + "listener"

/** 해당 단계 카드 표시 여부 — 카드 단계이고 현재 버전 미고지일 때만. [storedVersion] 은 기기에 기록된 고지 버전. */
fun showCard(step: String, storedVersion: Int): Boolean =
        step in CARDS && needsConsent(storedVersion)

/**
 * 런타임 권한 보유 중이어도 현재 버전 고지 전이면 기능 비허용.
 */
fun allowed(granted: Boolean, storedVersion: Int): Boolean =
        granted && !needsConsent(storedVersion)

/**
 * 동의 마이그레이션 — 업데이트 설치일 때만 권한 보유분을 고지 끝난 단계로 간주한다.
 * "call" 은 페어링됐거나 권한 보유 시, "call_log" 는 권한이 실제로 주어져 있어야만 동의 처리한다.
 * 업데이트 설치가 아니면 빈 집합.
 */
fun migrate(
        updatedInstall: Boolean,
        paired: Boolean,
        smsGranted: Boolean,
        callGranted: Boolean,
        callLogGranted: Boolean,
): Set<String> {
// A fresh install gets an empty set, so no step is treated as already disclosed.
if (!updatedInstall) return emptySet()
return buildSet {
if (smsGranted) add("sms")
// Pairing alone counts for call even without the runtime permission; paired=true with
// callGranted=false still adds "call".
if (paired || callGranted) add("call")
if (callLogGranted) add("call_log")
}
}

/**
 * Outcome of later(): only a matching flow step resumes; a null flowStep with any step gives
 * CLOSE.
 */
enum class Later {
/** 진행 중인 흐름 단계와 같은 단계일 때 — 흐름 재개 */
RESUME_FLOW,
/** 그 외 — 닫기 */
CLOSE,
}

/** 고지 "나중에 하기"의 결정 — 흐름 단계와 같으면 RESUME_FLOW. */
fun later(step: String, flowStep: String?): Later =
        if (flowStep == step) Later.RESUME_FLOW else Later.CLOSE

/**
 * 권한 흐름 보류 여부 — 카드가 있고 현재 흐름 단계와 같을 때만.
 */
fun holdFlow(flowStep: String?, card: String?): Boolean =
        card != null && card == flowStep

/** 기기에 [storedVersion] 이 기록된 상태에서 현재 버전([current]) 고지가 필요한지. */
fun needsConsent(storedVersion: Int, current: Int = CONSENT_VERSION): Boolean =
        storedVersion < current
}
