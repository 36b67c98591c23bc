/*
 * Stands in for the device around the app (run and test harness; never app code). setUp does what
 * the device has before the app starts: the AndroidKeyStore provider registered, the app's
 * permissions granted, free storage, and a Wi‑Fi network up whose subnet (127.0.0.2/24) holds the desktop peer's
 * loopback address. pump plays the system while a test or the runner waits: it runs the services
 * the app starts or stops as Android would (onCreate/onStartCommand/onDestroy), tells network
 * callbacks registered since the last turn that the Wi‑Fi network is there, and runs the main
 * looper.
 */
package mitten.host

import android.app.Application
import android.app.Service
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import com.pelnefen.mitten.link.Link
import com.pelnefen.mitten.link.LinkState
import java.net.InetAddress
import mitten.host.desktop.DesktopPeer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import stubs.keystore.AndroidKeyStore

object Host {
    private lateinit var app: Application
    /** The Wi‑Fi network that setUp puts up. */
    lateinit var wifi: Network
        private set
    private lateinit var caps: NetworkCapabilities
    private val announced = mutableSetOf<ConnectivityManager.NetworkCallback>()
    /** Services running now, by class. */
    val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    fun setUp(app: Application) {
        this.app = app
        services.clear()
        announced.clear()
        AndroidKeyStore.register()
        // A fresh process: the link state starts over (the test runner keeps objects between tests).
        Link.set(LinkState.Status.IDLE)
        Link.refresh(app)
        val pm = app.packageManager
        val perms = pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        shadowOf(app).grantPermissions(*perms)

        // Free storage, as a device has: 1 GiB on external storage and in the cache.
        for (dir in listOf(Environment.getExternalStorageDirectory(), app.cacheDir)) {
            ShadowStatFs.registerStats(dir, 262_144, 262_144, 262_144)
        }

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val s = shadowOf(cm)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        )
        s.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        s.setActiveNetworkInfo(info)
        wifi = cm.activeNetwork!!
        caps = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        s.setLinkProperties(wifi, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.2"), 24))
        })
        s.setNetworkCapabilities(wifi, caps)
    }

    /**
     * Plays the system until [until] holds or [timeoutMs] passes; true if it held. Call it from the
     * main (test) thread.
     */
    fun pump(timeoutMs: Long = 30_000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            turn()
            if (until()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Pairs with [peer] through its link, as the app does, and plays the system until connected. */
    fun connect(peer: DesktopPeer) {
        Link.pair(app, peer.link())
        check(pump { Link.state.value.status == LinkState.Status.CONNECTED }) { "not connected: ${Link.state.value}" }
    }

    /** Stops every running service, as the system does when the process goes. */
    fun tearDown() {
        services.values.toList().forEach { runCatching { it.destroy() } }
        services.clear()
        // The app's own threads end with the process.
        Thread.getAllStackTraces().keys.filter { it.name == "link" || it.name == "pair" }.forEach { it.join(10_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun turn() {
        val sa = shadowOf(app)
        while (true) {
            val intent = sa.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val c = services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = sa.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            services.remove(it.key)
            it.value.destroy()
        }
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        if (!announced.containsAll(cm.networkCallbacks)) {
            announced += cm.networkCallbacks
            cm.setNetworkCapabilities(wifi, caps)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
