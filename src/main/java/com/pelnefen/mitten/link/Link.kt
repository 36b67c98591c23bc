/*
 * Pairs the phone with a Mac from a scanned QR code, then keeps one long-lived control session to
 * the paired Mac and publishes every change through a single state flow. Pairing runs on its own
 * thread: it picks candidate addresses, opens TLS pinned to the QR fingerprint, sends
 * pair.request, waits for the Mac's answer and saves the result, then hands over to
 * ConnectionService. The session tries local Wi‑Fi and remote VPN attempts in the given order. It
 * exchanges hello, then dispatches incoming messages until the connection fails. The wifi and vpn
 * handles, current and the state flow are shared with openData and the helper methods, so
 * connection attempts read them once into locals.
 */
package com.pelnefen.mitten.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import com.pelnefen.mitten.BuildConfig
import com.pelnefen.mitten.clip.ClipLink
import com.pelnefen.mitten.files.FileBridge
import com.pelnefen.mitten.identity.DeviceIdentity
import com.pelnefen.mitten.notif.FullImages
import com.pelnefen.mitten.notif.NotifBridge
import com.pelnefen.mitten.protocol.Capability
import com.pelnefen.mitten.protocol.ClockOffset
import com.pelnefen.mitten.protocol.Control
import com.pelnefen.mitten.protocol.Empty
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.ErrorBody
import com.pelnefen.mitten.protocol.FileType
import com.pelnefen.mitten.protocol.FingerprintMismatch
import com.pelnefen.mitten.protocol.Hello
import com.pelnefen.mitten.protocol.Josa
import com.pelnefen.mitten.protocol.LocalAddress
import com.pelnefen.mitten.protocol.PairFailure
import com.pelnefen.mitten.protocol.PairOk
import com.pelnefen.mitten.protocol.PairRequest
import com.pelnefen.mitten.protocol.PairUri
import com.pelnefen.mitten.protocol.PeerName
import com.pelnefen.mitten.protocol.PhoneTls
import com.pelnefen.mitten.protocol.RemoteRoute
import com.pelnefen.mitten.protocol.TlsIdentity
import com.pelnefen.mitten.protocol.VersionRange
import com.pelnefen.mitten.protocol.WifiRoute
import com.pelnefen.mitten.protocol.echoed
import com.pelnefen.mitten.sms.SmsSender
import com.pelnefen.mitten.sms.SmsSync
import com.pelnefen.mitten.update.UpdateCheck
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.SocketFactory
import javax.net.ssl.SSLException
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 맥과의 페어링·연결을 맡고, 그 상태를 [state] 로 화면에 알린다.
 */
object Link {
    /** 폰 앱 버전. hello 에 실려 맥에 전달된다. */
    const val APP_VERSION = BuildConfig.VERSION_NAME

    /** ping 간격. */
    const val PING_INTERVAL_MS = 30_000L
    /** 이만큼 아무것도 받지 못하면 끊긴 것으로 본다. */
    const val DEAD_AFTER_MS = 90_000

    /** Wi‑Fi 네트워크 핸들 — 로컬 연결을 이 망에 묶는다. */
    @Volatile
    var wifi: Network? = null

    /** VPN 네트워크 핸들 — 원격 연결을 이 망에 묶는다. */
    @Volatile
    var vpn: Network? = null

    /** 지금 연결된 맥의 주소와 경로. 끊기면 비운다. */
    @Volatile
    private var current: Pair<Discovery.Endpoint, RemoteRoute.Route>? = null

    /**
     * Protocol version range offered in hello; the Mac answers with hello.ok or an error.
     */
    val SUPPORTED: VersionRange = VersionRange(1, 1)

    /** 이 폰이 처리하는 기능 목록. hello 에 실린다. */
    val CAPABILITIES: List<String> = buildList {
        // Starts from the shared base capability set and appends the phone-only extras; the list
        // is sent as-is, with no de-duplication.
        addAll(Capability.BASE)
        add("notif.action")
        add("call.dtmf")
        add("notif.reply.cached")
        add("call.dial")
        add("media")
        add("notif.image.full")
        add("sms.read")
        add("sms.send")
        add("phone.ring")
        add("sms.search")
        add("call.update")
        add("call.log")
        add("clip")
        add("file")
        add("clip.image")
    }

    /**
     * Every update goes through copy on the current value, so each setter changes only its own
     * fields and keeps the rest.
     */
    private val _state = MutableStateFlow(LinkState())

    /** 화면이 구독하는 연결 상태. */
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** 저장된 페어링 정보를 다시 읽어 상태에 반영한다. */
    fun refresh(context: Context) {
        // Replaces only the mac field; status, detail, route and the VPN flags stay as they were.
        _state.value = _state.value.copy(mac = PairingStore.load(context))
    }

    fun set(status: LinkState.Status, detail: String? = null, route: RemoteRoute.Route? = null) {
        // detail and route are always overwritten: set(CONNECTING) with no arguments clears a
        // previous "host:port" detail, and set(CONNECTED, d, WIFI) keeps the route while set(IDLE,
        // d, WIFI) drops it.
        _state.value = _state.value.copy(
            status = status,
            detail = detail,
            // 연결된 상태에서만 경로를 보여 준다.
            route = if (status == LinkState.Status.CONNECTED) route else null,
        )
    }

    /** hello 로 받은 맥의 기능 목록. 연결된 상태일 때만 적는다. */
    private fun setMacCaps(caps: Collection<String>) {
        // session calls this right after set(CONNECTED), so the capabilities stick; a call made in
        // any other status is silently dropped.
        if (_state.value.status != LinkState.Status.CONNECTED) return
        _state.value = _state.value.copy(macCaps = caps.toSet())
    }

    /** Wi‑Fi 에 묶은 연결이 VPN 때문에 거부됐는가 — 바뀔 때만 로그를 남긴다. */
    @Volatile
    private var bindRefused = false

    private fun noteBindRefused(refused: Boolean) {
        // Logs only on a change of value, so repeated bind refusals on each retry leave a single
        // log line.
        if (bindRefused == refused) return
        bindRefused = refused
        LinkLog.i(if (refused) "CONN Wi‑Fi 묶기 거부(VPN) → 묶지 않고 다시" else "CONN Wi‑Fi 묶기 다시 됨")
    }

    private fun setVpnExcluded(excluded: Boolean) {
        // Skips writing an unchanged flag, so subscribers get no duplicate emission.
        if (_state.value.vpnExcluded == excluded) return
        _state.value = _state.value.copy(vpnExcluded = excluded)
    }

    private fun setVpnBlocked(blocked: Boolean) {
        // The VPN notice is logged and published only when it flips on or off.
        if (_state.value.vpnBlocked == blocked) return
        LinkLog.i("CONN VPN 안내 " + if (blocked) "켬" else "끔")
        _state.value = _state.value.copy(vpnBlocked = blocked)
    }

    /**
     * Builds the TLS identity from the device key store under a fixed alias; pair calls
     * DeviceIdentity.loadOrCreate before this is first needed.
     */
    fun identity(): TlsIdentity =
        TlsIdentity(DeviceIdentity.keyStore(), "mitten-identity")

    /**
     * Falls back to the hardware model name when the global device-name setting is absent.
     */
    fun phoneName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    // ── QR → pair.request → pair.ok ──

    fun pair(context: Context, qrText: String) {
        // The application context is kept because the worker thread outlives the calling screen.
        val app = context.applicationContext
        thread(name = "pair") {
            // phase starts at CONNECT and moves to WAIT_ALLOW once the request is sent, so
            // PairFailure.classify can tell a timed-out approval from a failed connect.
            var phase = PairFailure.Phase.CONNECT
            try {
                val qr = PairUri.parse(qrText)
                // require, error and check all throw, and every throw lands in the catch below,
                // which turns it into IDLE with a readable detail.
                require(qr.v == 1) { "맥 앱 버전이 맞지 않아요. 두 앱을 모두 최신으로 업데이트해 주세요(QR v=${qr.v})" }
                val paired = PairingStore.load(app)
                // An existing pairing blocks a new one; the user must unpair first.
                if (paired != null) {
                    error("이미 「${paired.name}」${Josa.waGwa(paired.name)} 페어링돼 있어요. 먼저 페어링을 해제해 주세요")
                }
                DeviceIdentity.loadOrCreate() // 인증서가 pair.request 에 실린다

                set(LinkState.Status.PAIRING, "${qr.name} 찾는 중…")
                // QR 의 맥 주소 중 이 폰의 Wi‑Fi 와 같은 망에 있는 것만 남긴다.
                val neighbors = localHosts(app, qr)
                // mDNS 로 찾은 주소를 먼저, 그다음 QR 의 주소를 시도한다.
                val found = Discovery.find(app, qr.fp)
                // Pairing proceeds only if mDNS found the Mac or at least one QR host is on the
                // same network.
                check(found != null || neighbors.isNotEmpty()) { "QR 의 맥 주소가 같은 Wi‑Fi 주소가 아니에요. 폰과 맥이 같은 Wi‑Fi에 있는지 확인해 주세요" }
                // The mDNS endpoint, if any, comes first; each kept QR host is paired with the QR
                // port. For example, found=A plus hosts [h1,h2] gives [A, h1:port, h2:port].
                val candidates = listOfNotNull(found) + neighbors
                    .map { host -> Discovery.Endpoint(host, qr.port) }
                // Returns both the socket and the endpoint that actually answered, which later
                // becomes the first saved host.
                val (socket, server) = connectFirst(app, candidates, qr.fp)
                LinkLog.i("PAIR 연결 ${server.host}:${server.port} 맥=${qr.name}")
                // The pairing socket is closed when this block ends; the lasting connection is
                // opened afterwards by ConnectionService.
                socket.use {
                val control = Control(socket)
                val request = control.send(
                    "pair.request",
                    PairRequest.serializer(),
                    PairRequest(
                        token = qr.token,
                        cert = Base64.getEncoder().encodeToString(identity().certificate.encoded),
                        name = phoneName(app),
                    ),
                )
                set(LinkState.Status.PAIRING, "맥에서 「허용」을 눌러 주세요")
                phase = PairFailure.Phase.WAIT_ALLOW
                // 사람이 맥에서 허용을 누를 때까지 기다린다.
                it.soTimeout = 120_000
                // A null receive means the Mac closed the stream before answering.
                val reply = control.receive() ?: error("맥이 연결을 끊었어요. 맥에서 QR 을 다시 띄워 주세요")
                if (reply.type == "error") {
                    // Known error codes get their own message; any other code is shown in
                    // parentheses.
                    val code = reply.body(ErrorBody.serializer()).code
                    error(
                        when (code) {
                            "pair.rejected" -> "맥에서 거절했어요"
                            "pair.bad_token" -> "QR 이 만료됐거나 이미 쓴 QR 이에요. 맥에서 새 QR 을 띄워 주세요"
                            else -> "페어링하지 못했어요($code)"
                        },
                    )
                }
                val ok = when {
                    // The reply must be pair.ok and must answer this request's id; anything else
                    // fails.
                    reply.type == "pair.ok" && reply.re == request.id -> reply.body(PairOk.serializer())
                    else -> error("예상하지 못한 응답 ${reply.type}")
                }
                // 맥이 보낸 이름이 비면 QR 의 이름을 쓴다.
                val macName = PeerName.clean(ok.name).ifEmpty { qr.name }
                PairingStore.save(
                    app,
                    PairedMac(
                        fp = qr.fp,
                        name = macName,
                        bt = qr.bt,
                        // 실제로 붙은 주소를 앞에 두고, 같은 망의 QR 주소를 뒤에 잇는다.
                        hosts = (listOf(server.host) + neighbors).distinct(),
                        port = server.port,
                        remoteHosts = qr.remoteHosts,
                    ),
                )
                LinkLog.i("PAIR 완료 맥=${macName} fp=${short(qr.fp)}")
                }
                // Reload the saved pairing into state before showing CONNECTING and starting the
                // service that runs session.
                refresh(app)
                set(LinkState.Status.CONNECTING)
                ConnectionService.start(app)
            } catch (e: Exception) {
                LinkLog.i("PAIR 실패 ${e::class.java.simpleName}: ${e.message}")
                // 실패를 단계별로 나눠 사람이 읽을 말로 바꾼다.
                val plain = (e as? MacRefused)?.let {
                    "맥이 연결을 받지 않았어요. 맥에서 새 QR 을 띄워 주세요"
                } ?: when (PairFailure.classify(phase, e)) {
                    PairFailure.Kind.NOT_THIS_MAC -> "QR 에 담긴 맥이 아니에요. 맥에서 새 QR 을 띄워 다시 찍어 주세요"
                    PairFailure.Kind.NO_ALLOW -> "맥에서 「허용」을 기다리다 시간이 지났어요. 맥에서 새 QR 을 띄워 다시 찍어 주세요"
                    PairFailure.Kind.DROPPED -> "맥과 연결이 끊겼어요. 맥에서 새 QR 을 띄워 다시 찍어 주세요"
                    PairFailure.Kind.UNREACHABLE -> "맥을 찾을 수 없어요. 폰과 맥이 같은 Wi‑Fi에 있는지 확인해 주세요"
                    // For OTHER the exception's own message is shown; if it is null, the class
                    // name is used instead.
                    PairFailure.Kind.OTHER -> e.message
                }
                set(LinkState.Status.IDLE, plain ?: e::class.java.simpleName)
            }
        }
    }

    /**
     * QR 의 맥 주소 중 로컬 IPv4 이거나 이 폰의 Wi‑Fi 서브넷(주소+prefix) 안에 있는 것만 남긴다.
     */
    fun localHosts(context: Context, qr: PairUri): List<String> {
        val sub = wifiSubnets(context)
        // A host is kept if it is a local IPv4 address or lies inside any Wi‑Fi address/prefix
        // pair; with no subnets only the first test applies.
        val usable = qr.hosts.filter { h ->
            LocalAddress.isLocalIPv4(h) || (sub.isNotEmpty() && sub.any { (ip, pre) -> LocalAddress.inSubnet(h, ip, pre) })
        }
        // For example, 3 QR hosts with 2 kept logs that 1 host was dropped.
        if (usable.size < qr.hosts.size) {
            LinkLog.i("PAIR 같은 Wi‑Fi 주소가 아닌 host ${qr.hosts.size - usable.size}개 버림")
        }
        return usable
    }

    /** Wi‑Fi 핸들과 활성 네트워크 중 Wi‑Fi 인 것들의 IPv4 주소+prefix 전부. */
    private fun wifiSubnets(context: Context): List<Pair<String, Int>> {
        // Without a ConnectivityManager there are no subnets, and localHosts falls back to the
        // local-IPv4 test alone.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        // The stored Wi‑Fi handle and the active network can be the same; distinct stops its
        // addresses from being counted twice, and non-Wi‑Fi networks are dropped.
        val networks = listOfNotNull(wifi, cm.activeNetwork).distinct()
            .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
        return networks.flatMap { ipv4(cm, it) }
    }

    /**
     * Missing link properties give an empty list; only IPv4 link addresses are returned, each
     * paired with its prefix length.
     */
    private fun ipv4(cm: ConnectivityManager, net: Network): List<Pair<String, Int>> =
        cm.getLinkProperties(net)?.linkAddresses.orEmpty()
            .filter { it.address is Inet4Address }
            .mapNotNull { la -> la.address.hostAddress?.let { it to la.prefixLength } }

    /** 후보 주소를 차례로 시도해 처음 붙은 연결을 돌려준다. */
    private fun connectFirst(
        context: Context,
        candidates: List<Discovery.Endpoint>,
        fp: String,
    ): Pair<Socket, Discovery.Endpoint> {
        // Three separate records let the final throw prefer the most telling failure over
        // whichever came last.
        var sawFp: Exception? = null
        var last: Exception? = null
        var sawRefusal: Exception? = null
        // Candidates are tried in order; duplicates, such as the mDNS endpoint also listed in
        // hosts, are tried only once.
        for (c in candidates.distinct()) {
            try {
                return connectOne(context, c, fp) to c
            } catch (e: Exception) {
                LinkLog.i("CONN ${c.host}:${c.port} 실패 ${e::class.java.simpleName}: ${e.message}")
                if (isRefusal(e)) sawRefusal = e
                // The fingerprint mismatch is searched for along the whole cause chain, since
                // PhoneTls may wrap it.
                if (generateSequence<Throwable>(e) { it.cause }.any { it is FingerprintMismatch }) sawFp = e
                last = e
            }
        }
        // 거절이 있었으면 맥이 거부한 것으로, 아니면 fp 불일치를, 그도 아니면 마지막 실패를 올린다.
        sawRefusal?.let { throw MacRefused("TLS", it) }
        // Order of precedence: refusal first, as MacRefused, then fingerprint mismatch, then the
        // last error. An empty candidate list reaches error, which throws IllegalStateException
        // itself.
        if (sawFp != null) throw sawFp
        throw last ?: error("맥 주소가 없어요. 맥에서 새 QR 로 다시 페어링해 주세요")
    }

    /**
     * 한 주소에 TLS 로 붙는다. Wi‑Fi 핸들이 있으면 그 망에 묶어 붙고, 묶기가 거부되면
     * 묶지 않고 붙되 나간 로컬 주소가 Wi‑Fi 주소일 때만 받아들인다.
     */
    private fun connectOne(
        context: Context,
        c: Discovery.Endpoint,
        fp: String,
    ): Socket {
        // The volatile handle is read once so the whole attempt uses one network even if the field
        // changes meanwhile.
        val wifiNet = wifi
        if (wifiNet == null) {
            setVpnBlocked(false)
            // With no Wi‑Fi handle, an unbound connection is allowed only while ConnectionService
            // is not alive.
            check(!ConnectionService.alive) { "Wi‑Fi에 연결돼 있지 않아요. 폰을 맥과 같은 Wi‑Fi에 연결해 주세요" }
            return PhoneTls.connect(c.host, c.port, identity(), fp, socketFactory = SocketFactory.getDefault())
        }
        try {
            // A connection bound to the Wi‑Fi network clears both the bind-refused log state and
            // the VPN notice.
            val s = PhoneTls.connect(c.host, c.port, identity(), fp, socketFactory = wifiNet.socketFactory)
            noteBindRefused(false)
            setVpnBlocked(false)
            return s
        } catch (e: Exception) {
            // Only a bind refusal falls through to the unbound fallback; every other failure
            // clears the VPN notice and propagates.
            if (!WifiRoute.isBindRefused(e)) {
                noteBindRefused(false)
                setVpnBlocked(false)
                throw e
            }
            noteBindRefused(true)
        }
        // The Wi‑Fi interface's IPv4 addresses, used both to plan and to check where an unbound
        // socket actually left from.
        val localFor = context.getSystemService(ConnectivityManager::class.java)?.let { ipv4(it, wifiNet) } ?: emptyList()
        // The field is read again here, so a handle dropped during the bound attempt leads to
        // NO_WIFI.
        return when (WifiRoute.afterBindRefused(wifi != null, c.host, localFor)) {
            WifiRoute.Plan.NO_WIFI -> error("Wi‑Fi에 연결돼 있지 않아요. 폰을 맥과 같은 Wi‑Fi에 연결해 주세요")
            WifiRoute.Plan.NOT_LOCAL -> {
                // The Mac's address is not local to this Wi‑Fi, so an unbound socket would go
                // through the VPN; the notice is shown instead.
                setVpnBlocked(true)
                error("VPN 이 켜져 있어 Wi‑Fi 로 맥에 연결하지 못했어요")
            }
            WifiRoute.Plan.UNBOUND -> {
                try {
                    val s = PhoneTls.connect(c.host, c.port, identity(), fp, socketFactory = SocketFactory.getDefault())
                    val lip = s.localAddress?.hostAddress
                    // Destructuring takes the address half of each pair; the socket is accepted
                    // only if its source IP is one of the Wi‑Fi addresses.
                    if (localFor.any { (ip) -> ip == lip }) {
                        setVpnBlocked(false)
                        return s
                    }
                    runCatching { s.close() }
                    // This error is caught just below and, as it is not an SSL refusal, turns the
                    // VPN notice on before being rethrown.
                    error("묶지 않은 연결이 Wi‑Fi 가 아닌 망으로 나감(local=${lip ?: "-"})")
                } catch (x: Exception) {
                    // 맥의 거절이 아니면 VPN 때문으로 보고 안내를 켠다.
                    if (!isRefusal(x)) setVpnBlocked(true)
                    // Refusals pass through unchanged, so connectFirst can still turn them into
                    // MacRefused.
                    throw x
                }
            }
        }
    }

    /** fp 불일치나 시간 초과가 아닌 TLS 실패 — 맥이 연결을 거부한 것으로 본다. */
    private fun isRefusal(e: Throwable): Boolean =
        e is SSLException &&
            generateSequence<Throwable>(e) { it.cause }.none { it is FingerprintMismatch || it is SocketTimeoutException }

    // ── 원격 연결 ──

    /**
     * 원격 주소 이름을 풀어 CGNAT 대역 IPv4 에만 붙는다. VPN 핸들이 있으면 그 망에 묶고,
     * 없으면 묶지 않고 붙되 VPN 으로 나간 연결만 받아들인다.
     */
    private fun connectRemote(newHosts: List<String>, port: Int, fp: String): Pair<Socket, Discovery.Endpoint> {
        // Snapshot of the VPN handle; its presence decides both name resolution and socket binding
        // for every host.
        val net = vpn
        var last: Exception? = null
        // Hosts that fail RemoteRoute.filter are never resolved.
        for (h in RemoteRoute.filter(newHosts)) {
            val all = try {
                // Resolving through the VPN network lets names that only the VPN knows be found.
                net?.getAllByName(h) ?: InetAddress.getAllByName(h)
            } catch (e: Exception) {
                // A name that cannot be resolved is remembered as the last error and skipped.
                last = e
                LinkLog.i("CONN 원격 이름 못 풂 ${e::class.java.simpleName}")
                continue
            }
            // Only IPv4 results inside the CGNAT range are tried; other addresses from the same
            // name are ignored.
            val addrs = all.filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }
                .filter(RemoteRoute::isCgnat)
            for (v4 in addrs.distinct()) {
                val server = Discovery.Endpoint(v4, port)
                try {
                    val socket = if (net != null) {
                        val bound = try {
                            PhoneTls.connect(v4, port, identity(), fp, socketFactory = net.socketFactory)
                        } catch (e: Exception) {
                            // A refused bind means this app is excluded from the VPN, so further
                            // hosts would fail the same way; VpnExcluded ends the whole search.
                            if (WifiRoute.isBindRefused(e)) {
                                LinkLog.i("CONN VPN 묶기 거부 → 이 앱이 VPN 에서 제외됨(원격 연결 안 함)")
                                setVpnExcluded(true)
                                throw VpnExcluded(e)
                            }
                            throw e
                        }
                        // A successful bound connect clears the exclusion notice.
                        setVpnExcluded(false)
                        bound
                    } else {
                        val s = PhoneTls.connect(v4, port, identity(), fp, socketFactory = SocketFactory.getDefault())
                        val local = s.localAddress?.hostAddress
                        // Without a VPN handle the socket is kept only if its source address shows
                        // it left through the VPN.
                        if (RemoteRoute.leftViaVpn(local)) s
                        else {
                            runCatching { s.close() }
                            error("원격 연결이 VPN 이 아닌 망으로 나감(local=${local ?: "-"})")
                        }
                    }
                    return socket to server
                } catch (x: VpnExcluded) {
                    // Rethrown ahead of the general catch so it is not recorded as just another
                    // failure.
                    throw x
                } catch (e: Exception) {
                    last = e
                    LinkLog.i("CONN 원격 $v4:$port 실패 ${e::class.java.simpleName}: ${e.message}")
                    // A TLS refusal from any remote address stops the search at once.
                    if (isRefusal(e)) throw MacRefused("TLS", e)
                }
            }
        }
        // With no usable hosts at all, error throws IllegalStateException.
        throw last ?: error("원격 주소가 없습니다")
    }

    /** 지금 연결된 주소와 같은 경로로 데이터용 연결을 하나 더 연다. */
    fun openData(context: Context): Socket {
        // Valid only between a session's CONNECTED step and its finally block, which clears
        // current.
        val (server, route) = checkNotNull(current) { "맥에 연결돼 있지 않음" }
        val fp = checkNotNull(PairingStore.load(context)?.fp) { "페어링된 맥 없음" }
        // The data connection reuses the control session's route: the same Wi‑Fi binding rules, or
        // the VPN rules against the same host.
        return when (route) {
            RemoteRoute.Route.WIFI -> connectOne(context, server, fp)
            RemoteRoute.Route.VPN -> connectRemote(listOf(server.host), server.port, fp).first
        }
    }

    /** 거절 표시를 지우고 바로 다시 연결한다. */
    fun retry(context: Context) {
        val app = context.applicationContext
        // The rejected flag is cleared before the service starts, so the new attempt runs with it
        // off.
        PairingStore.setRejected(app, false)
        refresh(app)
        set(LinkState.Status.CONNECTING)
        LinkLog.i("RETRY 사용자가 다시 시도")
        ConnectionService.start(app)
    }

    // ── 언페어 ──

    fun unpair(context: Context) {
        val app = context.applicationContext
        // The service is told first; bt is read from the store before clear erases the pairing.
        ConnectionService.unpair(app)
        MacCompanion.disassociate(app, PairingStore.load(app)?.bt)
        PairingStore.clear(app)
        refresh(app)
        set(LinkState.Status.IDLE)
        LinkLog.i("UNPAIR 폰에서 해제")
    }

    /**
     * 경로를 차례로 시도해 맥에 붙고 hello 를 주고받은 뒤, 끊길 때까지 메시지를 처리한다.
     * 끊기면 예외로 끝난다.
     */
    fun session(
        context: Context,
        mac: PairedMac,
        attempts: List<RemoteRoute.Attempt>,
        onControl: (Control?, List<String>) -> Unit,
    ) {
        set(LinkState.Status.CONNECTING, "${mac.name} 찾는 중…")
        // Holds the first successful connection together with the route it used.
        var success: Triple<Socket, Discovery.Endpoint, RemoteRoute.Route>? = null
        var last: Exception? = null
        // Attempts run in the caller's order; break stops at the first success, and ordinary
        // failures fall through to the next one.
        for (t in attempts) try {
            success = when (t) {
                RemoteRoute.Attempt.LOCAL -> {
                    // Stored CGNAT hosts are left to the REMOTE attempt, so the local attempt
                    // tries only mDNS and non-CGNAT hosts.
                    val candidates = listOfNotNull(Discovery.find(context, mac.fp)) +
                        mac.hosts.filterNot { RemoteRoute.isCgnat(it) }.map { Discovery.Endpoint(it, mac.port) }
                    val (s, e) = connectFirst(context, candidates, mac.fp); Triple(s, e, RemoteRoute.Route.WIFI)
                }
                RemoteRoute.Attempt.REMOTE -> {
                    set(LinkState.Status.CONNECTING, "${mac.name} 찾는 중 · Tailscale 경유")
                    val (s, e) = connectRemote(mac.remoteHosts, mac.port, mac.fp); Triple(s, e, RemoteRoute.Route.VPN)
                }
            }
            break
        } catch (refused: MacRefused) {
            // A refusal from the Mac is final for this session call.
            throw refused // 맥이 거부했으면 다른 경로를 시도하지 않는다
        } catch (e: Exception) {
            last = e
        }
        // With no success the last error is rethrown; an empty attempt list throws
        // IllegalStateException.
        val (socket, server, route) = success ?: throw (last ?: IllegalStateException("연결할 경로가 없습니다"))
        socket.use {
            val control = Control(socket)
            // 90 s is three 30 s ping intervals and matches DEAD_AFTER_MS; a receive that times
            // out ends the session.
            socket.soTimeout = DEAD_AFTER_MS

            // Both hello steps go through beforeHello, so a TLS refusal during the handshake
            // becomes MacRefused.
            val sent = beforeHello { sendHello(control, context) }
            val head = beforeHello { control.receive() }
                ?: throw MacRefused("hello 전에 끊김", null)
            if (head.type == "error") error("Mac이 hello 거부: ${head.body(ErrorBody.serializer()).code}")
            // The first message must be hello.ok answering our hello's id.
            if (head.type != "hello.ok" || head.re != sent.id) error("예상하지 못한 응답 ${head.type}")
            val ok = head.body(Hello.serializer())
            // 로컬로 붙은 주소만 기억한다.
            if (route == RemoteRoute.Route.WIFI) PairingStore.remember(context, server.host, server.port)
            // Only a Wi‑Fi endpoint is remembered as a host; remote hosts are replaced only when
            // the Mac sends a list.
            ok.remoteHosts?.let { PairingStore.setRemoteHosts(context, it) }
            // 맥 이름이 바뀌었으면 저장된 이름을 갈아 끼운다.
            val macName = PeerName.clean(ok.name)
            // The stored name is replaced only when the cleaned name is non-empty and differs from
            // it.
            val keep = PairingStore.load(context)?.takeIf { macName.isNotEmpty() && it.name != macName }
            if (keep != null) {
                PairingStore.save(context, keep.copy(name = macName))
                refresh(context)
            }
            LinkLog.i("CONNECTED ${server.host}:${server.port} 맥=$macName app=${ok.app} route=${route.log}")
            UpdateCheck.macVersionSeen(ok.app)
            set(LinkState.Status.CONNECTED, "${server.host}:${server.port}", route)
            // Set after CONNECTED, so openData works from here until the finally block.
            current = server to route
            setVpnExcluded(false)
            // The caller receives the control and the Mac's capabilities before they reach state.
            onControl(control, ok.capabilities)
            setMacCaps(ok.capabilities)

            // 보낸 ping 의 id 와 시각 — pong 으로 시계 차이와 왕복 시간을 잰다.
            val pinged = ConcurrentHashMap<String, Long>()
            // The daemon thread sends a ping every 30 s and records the send time; it stops when
            // send fails or it is interrupted.
            val pinger = thread(name = "ping", isDaemon = true) {
                try {
                    while (true) {
                        val ping = control.send("ping", Empty.serializer(), Empty())
                        pinged[ping.id] = System.currentTimeMillis()
                        // 답이 오지 않은 ping 이 쌓이지 않게 가장 최근 8개만 둔다.
                        if (pinged.size > 8) {
                            // For example, with 9 pending pings the oldest one by send time is
                            // removed, leaving 8.
                            pinged.entries.sortedBy { it.value }.take(pinged.size - 8).forEach { pinged.remove(it.key) }
                        }
                        Thread.sleep(PING_INTERVAL_MS)
                    }
                } catch (_: Exception) { /* 끊기거나 interrupt 되면 멈춘다 */ }
            }
            try {
                // The loop exits only by exception; each exit passes through the finally block.
                while (true) {
                    val msg = try { control.receive() }
                        catch (e: SocketTimeoutException) { error("Mac 응답 없음 ${DEAD_AFTER_MS / 1000}초") }
                    if (msg == null) error("Mac이 연결을 닫음")
                    when (msg.type) {
                        "ping" -> control.send("pong", Empty.serializer(), Empty(), re = msg.id)
                        "pong" -> msg.re?.let { id ->
                            pinged.remove(id)?.let { sentT ->
                                val now = System.currentTimeMillis()
                                // The pong's ts and the local send and receive times give the
                                // clock offset; rtt is plain elapsed time, e.g. sent 1000,
                                // received 1120 gives rtt 120.
                                val offset = ClockOffset.of(sentT, msg.ts, now)
                                LinkLog.i("CLOCK offset=$offset rtt=${now - sentT} at=$now")
                            }
                        }
                        "unpair" -> throw Unpaired()
                        "error" -> {
                            val e = msg.body(ErrorBody.serializer())
                            // Error messages from the Mac are only logged; the session continues.
                            LinkLog.i("CONN 맥 오류 ${e.code}")
                        }
                        "notif.reply" -> NotifBridge.reply(context, control, msg)
                        "notif.dismiss" -> NotifBridge.dismiss(msg)
                        "notif.backlog.ack" -> NotifBridge.backlogAck(context, msg)
                        "notif.action" -> NotifBridge.action(context, control, msg)
                        "call.dial" -> NotifBridge.dial(context, control, msg)
                        "media.command" -> MediaWatch.command(msg)
                        "notif.image.get" -> FullImages.get(context, control, msg)
                        "sms.messages.get" -> SmsSync.get(context, control, msg)
                        "sms.send" -> SmsSender.send(context, control, msg)
                        "sms.contacts.get" -> SmsSync.contacts(context, control, msg)
                        "sms.search" -> SmsSync.search(context, control, msg)
                        "phone.ring" -> Ring.apply(context, control, msg)
                        "media.volume" -> MediaWatch.volume(context, msg)
                        in FileType.ALL -> FileBridge.handle(context, msg)
                        "clip.set" -> ClipLink.received(context, msg)
                        else -> control.send("error", ErrorBody.serializer(),
                            ErrorBody("unsupported", echoed(msg.type)), re = msg.id)
                    }
                }
            } finally {
                // Clearing current and calling onControl(null) tells openData and the caller that
                // the control is gone; the interrupt wakes the pinger's sleep.
                current = null
                onControl(null, emptyList())
                pinger.interrupt()
            }
        }
    }

    /** hello 를 주고받는 동안의 TLS 거절은 맥의 거부로 바꿔 올린다. */
    private fun <T> beforeHello(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        // Only SSL failures with no fingerprint mismatch or timeout in the cause chain are
        // converted; others pass through unchanged.
        if (isRefusal(e)) throw MacRefused("hello", e)
        throw e
    }

    /**
     * The returned envelope's id is what hello.ok must echo in re.
     */
    private fun sendHello(control: Control, context: Context): Envelope =
        control.send(
            "hello",
            Hello.serializer(),
            Hello(
                SUPPORTED,
                APP_VERSION,
                phoneName(context),
                phoneName(context),
                CAPABILITIES,
            ),
        )

    /** 맥이 연결을 거부했다 — 다른 경로로 다시 시도하지 않는다. */
    class MacRefused(where: String, cause: Throwable?) :
        Exception("Mac이 거부함($where) ${cause?.javaClass?.simpleName ?: ""}: ${cause?.message ?: ""}", cause)

    /** 맥이 페어링을 해제했다. */
    class Unpaired : Exception("맥에서 페어링을 해제했어요")

    /** VPN 망에 묶기가 거부됐다 — 이 앱이 VPN 에서 제외돼 있다. */
    class VpnExcluded(cause: Throwable) : Exception("이 앱이 VPN 에서 제외돼 있음", cause)
}
