/*
 * Builds the home screen's feature rows as a composable on ColumnScope. Each row takes its badge
 * from state the caller owns, and its toggle writes the setting to its store, then updates the
 * matching MutableState or activity field so the row recomposes. Toggles that still need a
 * permission or consent call activity.requestPermission, a launcher or a consent card instead, and
 * nothing is stored on that path. Each callback sits in remember, keyed on the objects it
 * captures, so the same lambda is reused until one of those keys changes.
 */
package com.pelnefen.mitten

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelnefen.mitten.clip.ClipAuto
import com.pelnefen.mitten.clip.ClipLink
import com.pelnefen.mitten.clip.ScreenshotWatch
import com.pelnefen.mitten.files.RecordingWatch
import com.pelnefen.mitten.link.CallService
import com.pelnefen.mitten.link.ConnectionService
import com.pelnefen.mitten.link.LinkState
import com.pelnefen.mitten.link.PairedMac
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.notif.NotifPrefs
import com.pelnefen.mitten.protocol.ClipAutoRules
import com.pelnefen.mitten.protocol.NotifSettings
import com.pelnefen.mitten.sms.SmsReader
import com.pelnefen.mitten.sms.SmsSync

/**
 * 홈 화면 기능 카드 묶음(알림 보기 / 전화 / 인증번호 / 문자 / 녹음 / 클립보드 / 스크린샷 / 원격 접속).
 */
internal class HomeFeatureCards(
    private val nav: MittenNav,
    private val callsAgreed: Boolean,
    private val activity: MainActivity,
    private val notifState: MutableState<NotifSettings>,
    private val smsOnState: MutableState<Boolean>,
    private val clipServiceOn: Boolean,
    private val clipStalled: Boolean,
    private val clipWantedState: MutableState<Boolean>,
    private val linkState: LinkState,
    private val mac: PairedMac,
    private val appCountState: MutableState<Int?>,
    private val clipConnectedState: State<Boolean>,
    private val clipAutoOffGuideState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.FeatureCards() {
        // A non-null count fills the subtitle, so 3 gives "알림을 보낼 앱 3개". A null count falls back
        // to the "pick apps" prompt.
        FeatureRow(
            FeatureIcon.BELL, "맥에서 보기",
            appCountState.value?.let { "알림을 보낼 앱 ${it}개" } ?: "알림을 보낼 앱 고르기",
            onClick = remember(nav) { { nav.push(Route.FILTER) } },
        )

        // The badge needs both the stored callAlerts flag and callsAgreed, so a stored true still
        // shows off while callsAgreed is false.
        FeatureRow(
            FeatureIcon.PHONE, "맥에서 전화",
            "수락·거절·키패드",
            badge = notifState.value.callAlerts && callsAgreed,
            onChange = remember(activity, notifState) {
                { on: Boolean ->
                    if (on && PermConsent.needsCard(activity, "call")) activity.requestPermission("call") else {
                        // Only reached when turning off, or when turning on with no consent card
                        // pending. In the permission branch nothing is written.
                        NotifPrefs.setCalls(activity, on)
                        // 끌 때만 서비스를 멈춘다.
                        if (!on) CallService.callsOff()
                    }
                    // Re-reading NotifPrefs, rather than assigning on, keeps the badge equal to
                    // what was actually persisted, including the permission branch where nothing
                    // changed.
                    notifState.value = NotifPrefs.settings(activity)
                }
            },
        )

        FeatureRow(
            FeatureIcon.OTP, "인증번호 자동 복사",
            "문자·카카오톡 인증번호를 맥 클립보드로",
            badge = notifState.value.otpEnabled,
            onChange = remember(activity, notifState) {
                { on: Boolean ->
                    NotifPrefs.setOtp(activity, on)
                    // Reloads the whole settings object, so the badge reflects the stored OTP
                    // flag, not the requested one.
                    notifState.value = NotifPrefs.settings(activity)
                }
            },
        )

        FeatureRow(
            FeatureIcon.CHAT, "맥에서 문자",
            "폰 문자를 맥 메시지에서 보고 보내기",
            badge = smsOnState.value,
            onChange = remember(activity, smsOnState) {
                { on: Boolean ->
                    if (on && (!activity.smsGranted() || PermConsent.needsCard(activity, "sms"))) {
                        // Turning on requires both an SMS grant and no pending consent card.
                        // Otherwise it only asks, and smsOnState stays as it was.
                        activity.requestPermission("sms")
                    } else {
                        SmsSync.setEnabled(activity, on)
                        // The badge is true only if enabling and SmsReader.allowed holds. For
                        // example, on=true with allowed=false shows off even though SmsSync was
                        // just set enabled.
                        smsOnState.value = on && SmsReader.allowed(activity)
                        activity.refresh++
                    }
                }
            },
        )

        // 녹음 → 음성 폴더. 권한이 없으면 먼저 READ_MEDIA_AUDIO 를 요청한다.
        FeatureRow(
            FeatureIcon.SEND, "새 녹음 자동 보내기",
            "맥 설정의 「음성」 폴더로",
            badge = activity.autoRecordings,
            onChange = remember(activity) {
                { on: Boolean ->
                    if (on && !RecordingWatch.granted(activity)) {
                        // Only launches the READ_MEDIA_AUDIO request. RecordingWatch and
                        // autoRecordings are left untouched here, so the badge stays off.
                        activity.audioPermission.launch(android.Manifest.permission.READ_MEDIA_AUDIO)
                    } else {
                        RecordingWatch.setEnabled(activity, on)
                        // Mirrors the stored flag into activity.autoRecordings, because that field
                        // is what the badge reads.
                        activity.autoRecordings = on
                    }
                }
            },
        )

        // 클립보드 자동 보내기. 켤 때는 ClipAutoRules.switchOn 의 결과에 따라
        // 동의 카드를 띄우거나, 바로 켜거나, 켠 뒤 접근성 설정을 연다.
        val clipAutoOn = clipWantedState.value && clipServiceOn && clipConnectedState.value
        // The badge (clipAutoOn) needs wanted, service on and connected together, so wanted alone
        // still shows off. This stalled hint only replaces the subtitle and does not affect the
        // badge.
        val clipAutoSub = if (clipStalled)
            "멈춰 있어요. 접근성에서 「${activity.getString(R.string.clip_auto_label)}」를 껐다 다시 켜 주세요." else null
        FeatureRow(
            FeatureIcon.CLIPBOARD, "복사하면 맥으로 자동 보내기",
            "다른 앱에서 복사한 글·그림을 맥 클립보드로",
            badge = clipAutoOn, subtitle = clipAutoSub,
            onChange = remember(activity, clipWantedState) {
                { wanted: Boolean ->
                    // The service state is read once, so the switch-on decision and the off-path
                    // broken check both use the same snapshot.
                    val svc = ClipAuto.serviceOn(activity)
                    if (wanted) {
                        // ClipAutoRules.switchOn picks the path from the stored consent version,
                        // the service state and the current connection.
                        when (ClipAutoRules.switchOn(ClipAuto.consentVersion(activity), svc, ClipAuto.connected)) {
                            ClipAutoRules.SwitchOn.CARD -> {
                                // The consent path shows the intro card and saves the guide state,
                                // but leaves wanted false.
                                activity.clipCard = MainActivity.ClipCard.INTRO
                                activity.saveGuide()
                            }
                            ClipAutoRules.SwitchOn.ENABLE -> { ClipAuto.setWanted(activity, true); clipWantedState.value = true }
                            ClipAutoRules.SwitchOn.ENABLE_RESTART -> {
                                ClipAuto.setWanted(activity, true); clipWantedState.value = true
                                // Wanted is persisted before accessibility settings open, so the
                                // choice is already stored when the user comes back.
                                ClipAuto.openSettings(activity)
                            }
                        }
                    } else {
                        // 서비스는 켜져 있는데 연결되지 않은 채 끈 경우에만 안내를 띄운다.
                        val wasBroken = svc && !ClipAuto.connected
                        // wasBroken is computed before wanted is cleared, so the guide reflects
                        // the state at the moment of switching off.
                        ClipAuto.setWanted(activity, false); clipWantedState.value = false
                        if (wasBroken) clipAutoOffGuideState.value = true
                    }
                }
            },
        )

        // 스크린샷 자동 보내기는 기기가 지원할 때만 보인다.
        if (ScreenshotWatch.available) {
            // Set only when screenshots are on, the link is CONNECTED, and ClipLink is ready but
            // not imageReady.
            val needsMacUpdate = activity.autoScreenshots &&
                linkState.status == LinkState.Status.CONNECTED &&
                ClipLink.ready() && !ClipLink.imageReady()
            FeatureRow(
                FeatureIcon.IMAGE, "새 스크린샷 자동 보내기", "맥 클립보드로",
                badge = activity.autoScreenshots,
                subtitle = when {
                    // The partial-access hint shows only while the feature is off. When it is on,
                    // the Mac-update hint is checked next.
                    activity.screenshotsPartial && !activity.autoScreenshots -> "모든 사진 허용이 필요해요"
                    needsMacUpdate -> "맥의 Mitten 을 업데이트해야 보낼 수 있어요"
                    else -> null
                },
                onChange = remember(activity) {
                    { on: Boolean ->
                        if (on && !ScreenshotWatch.granted(activity)) {
                            activity.imagesPermission.launch(ScreenshotWatch.permissions)
                        } else {
                            ScreenshotWatch.setEnabled(activity, on)
                            activity.autoScreenshots = on
                        }
                    }
                },
            )
        }

        // The Tailscale hint appears only when remote is enabled and mac.remoteHosts is empty.
        FeatureRow(
            FeatureIcon.GLOBE, "다른 네트워크에서 연결",
            "Tailscale 같은 VPN으로", true,
            subtitle = if (activity.remoteEnabled && mac.remoteHosts.isEmpty())
                "맥에서 Tailscale 주소를 아직 받지 못했어요. 맥에서 Tailscale 을 켠 뒤 같은 Wi‑Fi 에서 한 번 연결해 주세요." else null,
            // 켜 두었는데 맥의 원격 주소가 아직 없으면 안내 문구를 띄운다.
            badge = activity.remoteEnabled,
            onChange = remember(activity) {
                { on: Boolean ->
                    // Persists first, then updates the activity field the badge reads, then tells
                    // ConnectionService so it acts on the new setting.
                    PairingStore.setRemoteEnabled(activity, on)
                    activity.remoteEnabled = on
                    ConnectionService.remoteSettingChanged(activity, on)
                }
            },
        )
    }
}
