/*
 * Finds the Mac on the local network whose advertised fingerprint matches a given one, by running
 * NSD discovery for SERVICE_TYPE and resolving found services one at a time. find blocks the
 * caller on a latch while discovery callbacks fill a shared queue and a single resolve chain
 * drains it. The latch is released on a match or on a start failure; otherwise the wait ends at
 * timeoutMs, and discovery is stopped in every case.
 */
package com.pelnefen.mitten.link

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.Inet4Address
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 맥 디스커버리. NSD(`_mitten._tcp`)로 찾고, TXT fp 가 기대한 기기와 다르면 무시한다.
 *
 * 발견 목록은 큐에 쌓아 하나씩 해석한다.
 */
object Discovery {

    const val SERVICE_TYPE = "_mitten._tcp"

    /** fp 와 일치하는 첫 맥의 주소. 없으면 timeoutMs 뒤 null. */
    fun find(context: Context, fp: String, timeoutMs: Long = 3_000): Endpoint? {
        val nsd = context.getSystemService(NsdManager::class.java)
        val done = CountDownLatch(1)
        var result: Endpoint? = null
        // Discovery callbacks add and resolve callbacks remove, so every access is synchronized on
        // the queue.
        val queue = ArrayDeque<NsdServiceInfo>()
        // True while a resolve chain runs, so that at most one resolveService call is outstanding
        // at a time.
        val resolving = AtomicBoolean(false)
        val startedAt = System.currentTimeMillis()

        // Each call resolves one queued service; a failure or a non-matching Mac calls it again,
        // and an empty queue ends the chain by clearing resolving.
        fun resolveNext() {
            val info = synchronized(queue) { queue.removeFirstOrNull() }
            if (info == null) {
                resolving.set(false)
                return
            }
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = resolveNext()
                override fun onServiceResolved(info: NsdServiceInfo) {
                    // Null when the fp attribute is absent, which never matches; the value is
                    // compared with short(fp), the first 16 characters of the expected
                    // fingerprint.
                    val f = info.attributes["fp"]?.decodeToString()
                    val host = info.let {
                        // 주소가 여러 개면 IPv4 우선
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            it.hostAddresses.firstOrNull { a -> a is Inet4Address }
                                ?: it.hostAddresses.firstOrNull()
                        } else {
                            @Suppress("DEPRECATION") it.host
                        }
                    }
                    // A match needs both the fingerprint prefix and a usable address.
                    if (f == short(fp) && host != null) {
                        result = Endpoint(host.hostAddress!!, info.port)
                        done.countDown()
                    } else {
                        resolveNext()   // 다른 맥 — 계속 찾는다
                    }
                }
            })
        }

        val listener = object : NsdManager.DiscoveryListener {
            // Releasing the latch here makes find return null at once instead of waiting out the
            // timeout.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = done.countDown()
            override fun onServiceFound(info: NsdServiceInfo) {
                synchronized(queue) { queue.addLast(info) }
                // Only the finder that flips resolving from false to true starts a chain; later
                // services just wait in the queue for it.
                if (resolving.compareAndSet(false, true)) resolveNext()
            }
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }

        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        // Returns on a match, on a start failure or after timeoutMs; result stays null unless a
        // match was set.
        done.await(timeoutMs, TimeUnit.MILLISECONDS)
        // Stopping can throw if discovery never started, so the exception is swallowed.
        runCatching { nsd.stopServiceDiscovery(listener) }
        // 결과와 걸린 시간을 로그에 남긴다.
        LinkLog.i("NSD ${result?.let { "찾음 ${it.host}:${it.port}" } ?: "못 찾음"} " +
            "${System.currentTimeMillis() - startedAt}ms")
        return result
    }

    data class Endpoint(val host: String, val port: Int)
}
