/*
 * Pushes the phone's state to the Mac as PhoneState while a session is up. start keeps the
 * application context and the sender, registers for the broadcasts and callbacks that report a
 * change (battery, ringer, volume, do-not-disturb, policy access, network, radio), and pushes once.
 * refresh may be called from any thread: it queues a read on one worker thread, which sends only
 * when the state differs from the last one sent. stop drops the sender and every registration.
 */
package com.pelnefen.mitten.link

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import com.pelnefen.mitten.protocol.PhoneState
import com.pelnefen.mitten.protocol.PhoneStateRules
import java.util.concurrent.Executors

/**
 * 폰 상태(배터리·망·벨소리·방해 금지)를 맥에 알린다. 바뀔 때마다 다시 읽어 달라진 것만 보낸다.
 */
object PhoneStatus {

    /** 읽기와 보내기는 이 한 줄에서 차례로 — 같은 상태를 두 번 보내지 않는다. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "phone-status").apply { isDaemon = true }
    }

    @Volatile private var app: Context? = null
    @Volatile private var send: ((PhoneState) -> Unit)? = null
    /** 마지막으로 보낸 상태. 세션마다 비워 첫 상태는 꼭 간다. */
    @Volatile private var last: PhoneState? = null

    // 망 세대와 신호 세기는 콜백으로만 알 수 있어 받아 둔다.
    @Volatile private var display: TelephonyDisplayInfo? = null
    @Volatile private var strength: SignalStrength? = null

    private var receiver: BroadcastReceiver? = null
    private var network: ConnectivityManager.NetworkCallback? = null
    private var radio: TelephonyCallback? = null

    /** 세션이 열렸다 — 바뀜을 지켜보기 시작하고 지금 상태를 한 번 보낸다. */
    @Synchronized
    fun start(context: Context, send: (PhoneState) -> Unit) {
        stop()
        val ctx = context.applicationContext
        app = ctx
        last = null
        this.send = send
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = refresh()
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
            addAction(VOLUME_CHANGED)
            addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
            addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED)
        }
        ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        receiver = r
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val net = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = refresh()
            override fun onLost(network: Network) = refresh()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refresh()
        }
        runCatching { cm?.registerDefaultNetworkCallback(net) }.onSuccess { network = net }
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        val cb = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener,
            TelephonyCallback.SignalStrengthsListener {
            override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                display = info
                refresh()
            }
            override fun onSignalStrengthsChanged(signal: SignalStrength) {
                strength = signal
                refresh()
            }
        }
        // 전화 기능이 없는 기기나 권한 문제로 못 붙으면 망 세대·신호는 비워 둔다.
        runCatching { tm?.registerTelephonyCallback(worker, cb) }
            .onSuccess { radio = cb }
            .onFailure { LinkLog.i("PHONE 망 콜백 못 붙임 ${it.javaClass.simpleName}") }
        refresh()
    }

    @Synchronized
    fun stop() {
        send = null
        val ctx = app ?: return
        receiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        network?.let { n -> runCatching { ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(n) } }
        radio?.let { t -> runCatching { ctx.getSystemService(TelephonyManager::class.java)?.unregisterTelephonyCallback(t) } }
        receiver = null; network = null; radio = null
        display = null; strength = null
    }

    /** 상태를 다시 읽어 달라졌으면 보낸다. 어느 스레드에서 불러도 된다. */
    fun refresh() {
        val ctx = app ?: return
        worker.execute {
            val out = send ?: return@execute
            val state = runCatching { read(ctx) }.getOrElse {
                LinkLog.i("PHONE 상태 못 읽음 ${it.javaClass.simpleName}")
                return@execute
            }
            if (state == last) return@execute
            last = state
            out(state)
        }
    }

    private fun read(ctx: Context): PhoneState {
        // The sticky battery broadcast is read without a receiver.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val ring = Ring.read(ctx)
        val info = display
        return PhoneState(
            battery = battery?.let {
                PhoneStateRules.battery(
                    it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    it.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                )
            },
            charging = battery?.let {
                status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            },
            network = info?.let { PhoneStateRules.networkName(it.networkType, it.overrideNetworkType) },
            // Some vendors print their own bar levels in the SignalStrength text.
            signal = strength?.let { PhoneStateRules.signal(it.level, it.toString()) },
            wifi = wifi(ctx),
            model = Build.MODEL,
            android = Build.VERSION.RELEASE,
            ringer = ring.ringer,
            ringVolume = ring.volume,
            ringMax = ring.max,
            dnd = ring.dnd,
            policyAccess = ring.policyAccess,
        )
    }

    /** 지금 Wi‑Fi 로 나가고 있으면 그 이름. 이름을 알 수 없으면 null. */
    private fun wifi(ctx: Context): String? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        @Suppress("deprecation")
        val info = caps.transportInfo as? WifiInfo
            ?: ctx.getSystemService(WifiManager::class.java)?.connectionInfo
            ?: return null
        return info.ssid?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() && it != UNKNOWN_SSID }
    }

    /** 벨소리 등 스트림 볼륨이 바뀌면 오는 시스템 방송. */
    private const val VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
    private const val UNKNOWN_SSID = "<unknown ssid>"
}
