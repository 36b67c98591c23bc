/*
 * Keeps one foreground service connected to the paired Mac. A single worker thread runs loop().
 * Two network callbacks feed the Wi‑Fi and VPN sets that loop reads to choose routes, and they
 * call wake() so that waitOrWake ends early. Each session callback publishes the live Control into
 * the companion field and attaches or detaches the notification, file and clipboard bridges. The
 * companion helpers and the network callbacks close that shared Control to force a reconnect or a
 * stop. onStartCommand must post the foreground notification before anything else, and it
 * registers the callbacks before it starts the worker.
 */
package com.pelnefen.mitten.link

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import com.pelnefen.mitten.MainActivity
import com.pelnefen.mitten.R
import com.pelnefen.mitten.clip.ClipLink
import com.pelnefen.mitten.clip.ClipSendActivity
import com.pelnefen.mitten.files.FileBridge
import com.pelnefen.mitten.notif.NotifBridge
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Empty
import com.pelnefen.mitten.protocol.RemoteRoute
import java.util.Collections
import kotlin.concurrent.thread

/**
 * 포그라운드 서비스 — 맥과의 연결을 유지하는 담당.
 *
 *  Wi-Fi 나 VPN 이 잡히면 깨어나 스스로 다시 연결하고, 끊기면 백오프를 두며
 *  재시도한다. 연결 상태는 항상 떠 있는 알림으로 보여준다.
 */
class ConnectionService : Service() {

    /**
     * Monitor for the wakeUp handoff. wake() sets the flag while holding it, and waitOrWake checks
     * the flag before it waits, so a wake that arrives before the worker sleeps is still seen.
     */
    private val wakeLock = Object()

    /** 네트워크가 들어오거나 수동 시작이 오면 대기를 깨운다 */
    @Volatile private var wakeUp = false

    // 망이 지금 있느냐 — 이 집합이 곧 연결 경로의 우선순위를 정한다(RemoteRoute.attempts)
    private val wifiNetworks: MutableSet<Network> =
        Collections.synchronizedSet(mutableSetOf())
    /**
     * Written on the ConnectivityManager callback thread and read on the worker thread, which is
     * why both sets are synchronized. loop only asks whether each set is empty.
     */
    private val vpnNetworks: MutableSet<Network> =
        Collections.synchronizedSet(mutableSetOf())
    /**
     * Kept so onDestroy can unregister exactly what watchNetwork registered. Both stay null if the
     * first start never happened.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var vpnCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Written on the main thread in onStartCommand and onDestroy, and read by the worker after
     * every blocking step. It is the worker's stop signal, alongside interrupt().
     */
    @Volatile
    private var running = false
    private var worker: Thread? = null
    // 알림은 항상 떠 있으므로 내용을 갱신할 수 있게 붙잡아 둔다
    private var shown = Triple("맥에 연결하는 중", "Mitten", false)
    /**
     * Holding this lock while storing the triple and posting the notification keeps the two in
     * step. A restart in onStartCommand therefore never posts a triple that update has already
     * replaced.
     */
    private val shownLock = Object()

    override fun onCreate() {
        super.onCreate()
        // Set at creation, before any start command, so ensureRunning and remoteSettingChanged
        // treat a service that is still starting as alive.
        alive = true
        LinkLog.init(this)
        // 전송 중 가드 유실 복구
        CallGuard.recover(this)
        val nm = getSystemService(NotificationManager::class.java)
        // 예전 채널은 지우고 새 채널로 다시 만든다
        runCatching { nm.deleteNotificationChannel(OLD_CHANNEL) }
        // 연결 상태를 계속 알리되 울리지 않는 조용한(LOW) 채널
        val low = NotificationChannel(CHANNEL, "맥 연결", NotificationManager.IMPORTANCE_LOW)
        low.setShowBadge(false)
        // Re-creating a channel with an existing ID keeps the user's settings for it, so this is
        // safe on every create.
        nm.createNotificationChannel(low)
        // 다시 페어링이 필요한 드문 상황은 잘 보이게
        nm.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL, "다시 페어링 필요", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Runs on every startForegroundService call. Only the first call registers the callbacks and
     * spawns the worker. Later calls just wake the loop so it retries at once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 포그라운드는 START 때 즉시 올려둔다. 재시작(intent=null) 시에도 마지막
        // 표시 상태로 알림을 복구한다. 연결된 기기 유형으로 올린다.
        synchronized(shownLock) {
            val (text, title, clip) = shown
            startForeground(
                NOTIFICATION_ID, notification(text, title, clip),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        }
        LinkLog.i("SERVICE start ${if (intent == null) "restart" else "intent"}")
        if (!running) {
            running = true
            watchNetwork()
            worker = thread(name = "link") { loop() }
        } else {
            wake("다시 시작 요청")
        }
        // If the process is killed, the system may restart the service with a null intent. That
        // call reaches the restart branch above.
        return START_STICKY
    }

    override fun onDestroy() {
        alive = false
        // Cleared before closing and interrupting, so the worker's catch branches see !running and
        // exit without posting a waiting state or calling stopSelf.
        running = false
        networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        vpnCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        Link.wifi = null; Link.vpn = null
        worker?.interrupt()
        NotifBridge.detach()
        control?.close()
        LinkLog.i("SERVICE destroyed")
        super.onDestroy()
    }

    /**
     * backoff is in milliseconds and doubles after each failed attempt: 1000, 2000, 4000, 8000,
     * 16000, then 32000 capped to 30000. It drops back to 1000 on a connection or a wake.
     * consecutiveRefusals counts only MacRefused errors that come one after another.
     */
    private fun loop() {
        var backoff = 1000L
        var consecutiveRefusals = 0
        Link.refresh(this)
        while (running) {
            // Reloaded on every pass, so a cleared or rejected pairing stops the loop without
            // restarting the service.
            val mac = PairingStore.load(this)
            if (mac == null) {
                break
            }
            if (mac.rejectedByMac) { // 맥이 거부한 상태면 다시 페어링 요함
                Link.set(LinkState.Status.REJECTED, "맥에서 페어링을 해제했어요")
                break
            }
            // 같은 맥에 닿는 경로들을 지금 있는 것부터 시도하고, 거부가 3연속이면
            // 맥이 나를 잊은 것이라 보고 그만둔다.
            val remoteEnabled = PairingStore.remoteEnabled(this)
            // Recomputed on every pass from whether each network set is empty right now, so routes
            // follow networks that came or went during the last wait.
            val routes = RemoteRoute.attempts(
                wifi = wifiNetworks.isNotEmpty(),
                remoteEnabled = remoteEnabled,
                vpn = vpnNetworks.isNotEmpty(),
                hasRemoteHosts = mac.remoteHosts.isNotEmpty(),
            )
            if (routes.isEmpty()) {
                // 닿을 경로가 없다 — "찾을 수 없음"이 아니라 기다리는 중
                val msg = if (remoteEnabled && mac.remoteHosts.isNotEmpty())
                    "Wi‑Fi 또는 VPN 을 기다리는 중 — Mitten 을 VPN 에서 제외했다면 다시 포함해 주세요"
                else "Wi‑Fi 를 기다리는 중"
                Link.set(LinkState.Status.WAITING, msg)
                update(msg)
                try {
                    // The return value is ignored here. A timeout and a wake both lead to a fresh
                    // route check with the counters reset.
                    waitOrWake(600000) // 10분마다만 — 깨우는 건 네트워크 콜백이고
                    backoff = 1000     //  이 대기는 놓친 콜백에 대한 안전망일 뿐이다
                    consecutiveRefusals = 0
                } catch (e: InterruptedException) {
                    break
                }
                continue
            }
            // Time the attempt began. The generic-failure branch subtracts it to log the session
            // length. For example, a drop 125000 ms later logs 125.
            val startedAt = System.currentTimeMillis()
            try {
                // The callback receives either a live session with the accepted set, or null.
                // control mirrors that value, so unpair, remoteSettingChanged and the network
                // callbacks can close the current session. Once this call returns or throws,
                // control falls through to the backoff wait below.
                Link.session(this, mac, routes) { session, accepted ->
                    control = session
                    if (session != null) {
                        backoff = 1000
                        consecutiveRefusals = 0 // 거부 누적은 '연속'을 잰다
                        val route = Link.state.value.route
                        update(
                            if (route == RemoteRoute.Route.VPN) "연결됨 · Tailscale 경유"
                            else "연결됨",
                            mac.name, clip = ClipLink.macAccepts(accepted),
                        )
                        // 이전 실패의 안내 알림이 남아 있으면 이번 연결로 해소
                        getSystemService(NotificationManager::class.java).cancel(UNPAIRED_NOTIFICATION_ID)
                        // The bridges attach only after the connected text is posted. Each one is
                        // detached when the callback later delivers null.
                        NotifBridge.attach(this, session, accepted)
                        FileBridge.attach(this, session, accepted)
                        ClipLink.attach(this, session, accepted)
                    } else {
                        NotifBridge.detach()
                        FileBridge.detach()
                        ClipLink.detach(this)
                    }
                }
            } catch (e: Link.Unpaired) {
                // 맥 쪽에서 페어링이 해제됨 → 이 기기도 페어링을 지우고 멈춤
                LinkLog.i("UNPAIR 맥에서 해제")
                // Uses the Bluetooth identity from the record loaded at the top of this pass,
                // before the store is cleared.
                MacCompanion.disassociate(this, mac.bt)
                PairingStore.clear(this)
                Link.refresh(this)
                Link.set(LinkState.Status.IDLE, e.message)
                notifyUnpaired(mac.name)
                break
            } catch (e: Link.MacRefused) {
                // 이 경로로는 맥이 나를 모른다. 연달아 거부되면 맥이 페어링을
                // 해제했는데 UNPAIR 를 놓친 것일 수 있으므로 알리고 멈춘다.
                if (!running) {
                    break
                }
                consecutiveRefusals++
                LinkLog.i("REFUSED $consecutiveRefusals/$REFUSALS_BEFORE_STOP ${e.message}")
                if (consecutiveRefusals >= REFUSALS_BEFORE_STOP) {
                    LinkLog.i("UNPAIR 맥이 연달아 거부 → 다시 페어링 필요 상태로 멈춤")
                    // setRejected 를 먼저 저장해 두어 ensureRunning 이 이 서비스를
                    // 다시 살리지 않게 한다
                    PairingStore.setRejected(this, true)
                    Link.refresh(this)
                    Link.set(LinkState.Status.REJECTED, "맥에서 페어링을 해제했어요")
                    notifyUnpaired(mac.name)
                    break
                }
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                if (!running) {
                    break
                }
                consecutiveRefusals = 0
                val sessionSeconds = (System.currentTimeMillis() - startedAt) / 1000
                // 끊긴 원인과 세션 길이를 남긴다
                LinkLog.i("DISCONNECTED ${e.javaClass.simpleName}: ${e.message} (세션 ${sessionSeconds}초)")
            }
            // Skips the waiting text and the wait once onDestroy has begun.
            if (!running) {
                break
            }
            // 연결이 끊겼다. 깨움이 오면 바로, 아니면 백오프를 두 배씩 늘려
            // (상한 MAX_BACKOFF_MS) 다시 시도한다:
            val wait = backoff / 1000
            // Taken before the doubling, so the text shows the wait that is about to happen. With
            // a backoff of 4000, it shows 4.
            Link.set(LinkState.Status.WAITING, "${wait}초 뒤에 다시 연결해요")
            update("맥 연결 끊김 · 다시 연결하는 중")
            try {
                // A wake means a network arrived or a start was requested. The loop retries at
                // once from the shortest backoff.
                if (waitOrWake(backoff)) {
                    backoff = 1000
                    continue
                }
                backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
            } catch (e: InterruptedException) {
                break
            }
        }
        // Only exits the loop chose itself (no pairing, rejection, unpair) stop the service. When
        // onDestroy cleared running, the service is already stopping.
        if (running) {
            stopSelf()
        }
    }

    /** 이벤트가 올 때까지 자되, ms가 지나면 스스로 깬다. 끼어든 깨움(다시 시작
     *  요청·네트워크 도착)이면 true — 그러면 누적된 백오프를 리셋해 연결을 빨리 시도한다 */
    private fun waitOrWake(ms: Long): Boolean {
        // Returns false on timeout, or when Object.wait returns spuriously with no flag set, which
        // counts as a timeout. Clearing the flag means one wake causes only one early return. An
        // interrupt of the worker surfaces here as InterruptedException.
        val woken: Boolean
        synchronized(wakeLock) {
            if (!wakeUp) wakeLock.wait(ms)
            woken = wakeUp
            wakeUp = false
        }
        return woken
    }

    private fun wake(why: String) {
        LinkLog.i("WAKE $why")
        synchronized(wakeLock) {
            wakeUp = true
            // notifyAll together with the flag means a waiting worker returns immediately. If the
            // worker is not waiting yet, its next waitOrWake returns at once.
            wakeLock.notifyAll()
        }
    }

    /** Wi-Fi 와 VPN 망을 따로 지켜본다: 연결 경로 순서(RemoteRoute.attempts)가
     *  이 집합을 보고 정해진다 */
    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                wifiNetworks.add(network)
                Link.wifi = network
                // With no session, the loop may be waiting, so it is woken. With a session, it is
                // closed only if switchToLocal says to move to the LAN. Closing ends the session,
                // so loop retries and puts Wi‑Fi first.
                if (control == null) wake("Wi‑Fi 잡힘") // 대기 중이면 당장 깨운다
                else if (RemoteRoute.switchToLocal(Link.state.value.route, wifiCameUp = true)) {
                    // 붙어 있는 세션을 끊고 같은 Wi-Fi 로 먼저 시도하게 한다
                    LinkLog.i("NET Wi‑Fi 잡힘 → Tailscale 경유 연결을 끊고 같은 Wi‑Fi 먼저")
                    control?.close()
                }
            }
            override fun onLost(network: Network) {
                wifiNetworks.remove(network)
                // Falls back to any Wi‑Fi network still present, or to null once the set is empty.
                if (Link.wifi == network) Link.wifi = wifiNetworks.firstOrNull()
                LinkLog.i("NET Wi‑Fi 끊김 → 지금 연결 닫음")
                // 끊긴 Wi-Fi 위의 연결을 붙잡고 있지 않게 지금 닫는다
                control?.close()
            }
        }
        // 인터넷 검증(VALIDATED)은 요구하지 않는다
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), cb
        ).also { networkCallback = cb }

        // Tailscale 등 VPN — remoteEnabled 는 등록 때가 아니라 시도할 때마다
        // attempts() 안에서 판단한다
        val vpn = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                vpnNetworks.add(network)
                Link.vpn = network
                // Checks the remote setting now. While it is off, a new VPN network does not wake
                // the loop, which keeps its current backoff.
                if (control == null && PairingStore.remoteEnabled(this@ConnectionService)) {
                    wake("VPN 잡힘")
                }
            }
            override fun onLost(network: Network) {
                vpnNetworks.remove(network)
                if (Link.vpn == network) Link.vpn = vpnNetworks.firstOrNull()
                // Wi-Fi 경유 세션은 VPN 과 무관하므로 VPN 경유일 때만 닫는다
                if (Link.state.value.route == RemoteRoute.Route.VPN) {
                    LinkLog.i("NET VPN 끊김 → 지금 연결 닫음")
                    control?.close()
                }
            }
        }
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN) // 기본 요청에 든 NOT_VPN 은 뺀다
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(), vpn
        ).also { vpnCallback = vpn }
    }

    /** 맥이 페어링을 해제했을 때 — 조용히 멈추면 안 되므로 눈에 띄는 알림을 남긴다 */
    private fun notifyUnpaired(macName: String) {
        // The user can dismiss this. A later successful session also cancels it by ID.
        getSystemService(NotificationManager::class.java).notify(
            UNPAIRED_NOTIFICATION_ID,
            Notification.Builder(this, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mitten)
                .setContentTitle("맥에서 페어링을 해제했어요")
                .setContentText("${macName}와 다시 연결하려면 앱에서 다시 페어링해 주세요")
                .setContentIntent(openApp())
                .setAutoCancel(true)
                .build()
        )
    }

    /**
     * Request codes 0 here and 1 in clipAction keep the two activity PendingIntents distinct.
     */
    private fun openApp(): PendingIntent =
        PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * The defaults matter. Every call other than the connected one resets the title to Mitten and
     * removes the clipboard action.
     */
    private fun update(text: String, title: String = "Mitten", clip: Boolean = false) {
        synchronized(shownLock) {
            shown = Triple(text, title, clip)
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text, title, clip))
        }
    }

    private fun notification(text: String, title: String = "Mitten", clip: Boolean = false): Notification {
        val b = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mitten)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp())
            .setOngoing(true)
        // 맥이 클립을 받으면 알림에서 바로 보내기 버튼을 단다
        if (clip) b.addAction(clipAction())
        return b.build()
    }

    /** 클립보드 읽기와 전송은 ClipSendActivity 가 맡는다 */
    private fun clipAction(): Notification.Action =
        Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ph_clipboard_text),
            "맥으로 클립보드 보내기",
            PendingIntent.getActivity(
                this, 1, ClipSendActivity.intent(this, "notif"),
                PendingIntent.FLAG_IMMUTABLE
            ),
        ).build()

    /**
     * Started-only service. Clients reach it only through the companion functions.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "connection.quiet"
        private const val OLD_CHANNEL = "connection" // 지워야 할 구 채널
        private const val ALERT_CHANNEL = "pairing"
        private const val NOTIFICATION_ID = 1
        private const val UNPAIRED_NOTIFICATION_ID = 2
        /**
         * Upper limit of the doubling backoff in loop.
         */
        private const val MAX_BACKOFF_MS = 30_000L

        /** 맥이 이만큼 연달아 거부하면 멈춘다 */
        private const val REFUSALS_BEFORE_STOP = 3

        @Volatile
        var alive = false
            private set

        /**
         * Written by the worker and read from callback and UI threads. Volatile makes each of
         * those threads read the latest value.
         */
        @Volatile
        private var control: Control? = null

        /** 맥이 거부한 페어링이면 시작하지 않는다 */
        fun start(context: Context) {
            val mac = PairingStore.load(context)
            if (mac != null && mac.rejectedByMac) return
            // For a service that is already running, this only delivers another onStartCommand,
            // which wakes the loop.
            context.startForegroundService(Intent(context, ConnectionService::class.java))
        }

        /** "다른 네트워크에서 연결"을 바꿨을 때 — 끄는데 Tailscale 경유 세션이
         *  살아 있다면 끊고, 서비스가 살아 있으면 루프를 깨운다 */
        fun remoteSettingChanged(context: Context, enabled: Boolean) {
            LinkLog.i("SETTING 다른 네트워크에서 연결 ${if (enabled) "켬" else "끔"}")
            // Turning the setting on closes nothing. The Wi‑Fi routes are not affected.
            if (!enabled && Link.state.value.route == RemoteRoute.Route.VPN) control?.close()
            // A live service just gets woken through onStartCommand. A stopped service is not
            // started by this call.
            if (alive) start(context)
        }

        /** 서비스가 죽어 있고 페어링이 살아 있으면 되살린다. 시작이 거부되면
         *  로그만 남긴다. */
        fun ensureRunning(context: Context, reason: String) {
            val mac = PairingStore.load(context)
            if (alive || mac == null || mac.rejectedByMac) return
            // startForegroundService can be refused by the platform, for example when the app is
            // in the background on newer Android versions.
            try {
                start(context)
                LinkLog.i("SERVICE 되살림($reason)")
            } catch (e: Exception) {
                // 되살리지 못해도 앱을 죽일 일은 아니다
                LinkLog.i("SERVICE 되살리기 실패($reason) ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        /** 맥에 unpair 를 알리고 연결을 닫은 뒤 서비스를 멈춘다 */
        fun unpair(context: Context) {
            val c = control
            // Cleared first, so onDestroy sees null and does not close the connection before the
            // unpair message is sent. The send and the close run on a new thread, so the caller
            // never waits for them.
            control = null
            if (c != null) {
                thread {
                    runCatching { c.send("unpair", Empty.serializer(), Empty()) }
                    runCatching { c.close() }
                }
            }
            // Runs without waiting for the send thread. onDestroy then stops the loop through
            // running and interrupt.
            context.stopService(Intent(context, ConnectionService::class.java))
        }
    }
}
