/*
 * Stand-in for the desktop app (the "Mac") that the phone pairs with. The real desktop app is
 * another program and is not here; this plays its side of the phone's own protocol (protocol/)
 * over TLS on 127.0.0.1, for the run and for tests.
 *
 * It listens; the phone always connects. Each connection is mutual TLS: the peer shows its own
 * certificate (the fp of the pairing link) and checks the phone's against the one kept from
 * pairing. Unknown phone certificates pass only while a pairing link is open. The first envelope
 * on a connection says what it is: pair.request (pairing), hello (the control session) or
 * file.data (the data connection of one file transfer). Every envelope received is logged as one
 * JSON line. Its key, its certificate and the paired phone's certificate live in [dir], so a
 * restarted peer is the same Mac.
 */
package mitten.host.desktop

import com.pelnefen.mitten.protocol.Capability
import com.pelnefen.mitten.protocol.ChunkSender
import com.pelnefen.mitten.protocol.ChunkWriter
import com.pelnefen.mitten.protocol.Envelope
import com.pelnefen.mitten.protocol.ErrorBody
import com.pelnefen.mitten.protocol.FileAccept
import com.pelnefen.mitten.protocol.FileData
import com.pelnefen.mitten.protocol.FileDone
import com.pelnefen.mitten.protocol.FileHash
import com.pelnefen.mitten.protocol.FileOffer
import com.pelnefen.mitten.protocol.FileReject
import com.pelnefen.mitten.protocol.FileRules
import com.pelnefen.mitten.protocol.Frames
import com.pelnefen.mitten.protocol.Hello
import com.pelnefen.mitten.protocol.PairOk
import com.pelnefen.mitten.protocol.PairRequest
import com.pelnefen.mitten.protocol.VersionRange
import com.pelnefen.mitten.protocol.fingerprint
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager
import kotlin.concurrent.thread
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class DesktopPeer(
    /** 0 picks a free port at the first start; later starts keep it. */
    var port: Int = 0,
    val name: String = "테스트 맥",
    val dir: File = Files.createTempDirectory("mitten-peer").toFile(),
    /** What hello.ok announces. */
    val caps: List<String> = CAPS,
    /** Gets each received envelope as one JSON line. */
    private val out: (String) -> Unit = {},
) {
    private val store: KeyStore = loadOrCreateIdentity()
    val cert: X509Certificate = store.getCertificate(ALIAS) as X509Certificate
    /** The pairing link's fp: sha256 of [cert]. */
    val fp: String = fingerprint(cert)

    /** The paired phone's certificate (base64 DER, as pair.request carries it); null when unpaired. */
    @Volatile var phone: String? = File(dir, PHONE).takeIf { it.exists() }?.readText()
        set(value) {
            field = value
            if (value == null) File(dir, PHONE).delete() else File(dir, PHONE).writeText(value)
        }

    /** The one-time token of the open pairing link; null when no link is open. */
    @Volatile var token: String? = null
        private set

    /** Every envelope received, in order. */
    val received: MutableList<Envelope> = CopyOnWriteArrayList()
    /** Where files from the phone land. */
    val inbox = File(dir, "inbox")

    private var server: ServerSocket? = null
    private val sockets: MutableSet<Socket> = Collections.synchronizedSet(mutableSetOf())
    @Volatile private var control: Conn? = null
    /** accept token → the incoming offer and its start offset. */
    private val incoming = ConcurrentHashMap<String, Pair<FileOffer, Long>>()
    /** transfer id → the file offered to the phone; accept token → that file and its offset. */
    private val offered = ConcurrentHashMap<String, File>()
    private val outgoing = ConcurrentHashMap<String, Pair<File, Long>>()

    val connected: Boolean get() = control != null

    fun start(): DesktopPeer {
        val s = ServerSocket(port, 16, InetAddress.getLoopbackAddress())
        port = s.localPort
        server = s
        thread(name = "peer-accept", isDaemon = true) {
            while (!s.isClosed) {
                val raw = runCatching { s.accept() }.getOrNull() ?: break
                sockets += raw
                thread(name = "peer-conn", isDaemon = true) {
                    try { serve(raw) } catch (e: Exception) { System.err.println("peer: ${e.javaClass.simpleName}: ${e.message}") } finally { sockets -= raw; runCatching { raw.close() } }
                }
            }
        }
        return this
    }

    fun stop() {
        runCatching { server?.close() }
        synchronized(sockets) { sockets.toList() }.forEach { runCatching { it.close() } }
        control = null
    }

    /** Opens a pairing window with a new one-time token (unless one is open) and gives its link. */
    fun link(): String {
        val t = token ?: hex(16).also { token = it }
        return "mitten://pair?v=1&host=127.0.0.1&port=$port&fp=$fp&t=$t&n=" +
            URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
    }

    /** Sends an envelope on the control session. */
    fun send(type: String, body: JsonObject = JsonObject(emptyMap()), re: String? = null): Envelope =
        send(type, JsonObject.serializer(), body, re)

    fun <T> send(type: String, serializer: KSerializer<T>, body: T, re: String? = null): Envelope {
        val c = checkNotNull(control) { "phone not connected" }
        return c.send(Envelope.of(type, serializer, body, re))
    }

    /** One stdin line: `type` or `type {json body}`. */
    fun sendLine(line: String): Envelope {
        val type = line.substringBefore(' ').trim()
        val body = line.substringAfter(' ', "").trim()
        return send(type, if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body) as JsonObject)
    }

    /** Tells the phone it is unpaired, then forgets it. */
    fun unpair() {
        runCatching { send("unpair") }
        forget()
    }

    /** Forgets the phone: its certificate is refused from now on and the session is closed. */
    fun forget() {
        phone = null
        control?.close()
        control = null
    }

    /** Offers [file] to the phone; the transfer runs when the phone accepts. Returns its transfer id. */
    fun sendFile(file: File, mime: String = "application/octet-stream"): String {
        val id = FileRules.newTransferId()
        offered[id] = file
        val sha = file.inputStream().use { FileHash.sha256(it) }
        send("file.offer", FileOffer.serializer(), FileOffer(id, file.name, file.length(), mime, sha))
        return id
    }

    /** The last received envelope of [type], or null. */
    fun last(type: String): Envelope? = received.lastOrNull { it.type == type }

    private fun note(m: Envelope) {
        received += m
        out(m.toBytes().decodeToString())
    }

    // ── connections ──

    private fun serve(raw: Socket) {
        // Layered without autoClose: a refused handshake leaves raw open, so the alert reaches the
        // phone before the socket closes.
        val s = (tls.socketFactory.createSocket(raw, null, raw.port, false) as SSLSocket).apply {
            useClientMode = false
            needClientAuth = true
            enabledProtocols = arrayOf("TLSv1.3")
        }
        try {
            s.startHandshake()
        } catch (e: Exception) {
            System.err.println("peer: handshake refused: ${e.message}")
            runCatching { raw.shutdownOutput(); raw.soTimeout = 2_000; raw.getInputStream().readAllBytes() }
            return
        }
        s.use {
            val c = Conn(s)
            val first = c.receive() ?: return
            when (first.type) {
                "pair.request" -> pair(c, first)
                "hello" -> session(c, first)
                "file.data" -> data(c, first.body(FileData.serializer()).token)
                else -> c.send(Envelope.of("error", ErrorBody.serializer(), ErrorBody("unsupported", first.type), first.id))
            }
        }
    }

    private fun pair(c: Conn, m: Envelope) {
        val req = m.body(PairRequest.serializer())
        val t = token
        if (t == null || req.token != t) {
            c.send(Envelope.of("error", ErrorBody.serializer(), ErrorBody("pair.bad_token"), m.id))
            return
        }
        token = null
        phone = req.cert
        c.send(Envelope.of("pair.ok", PairOk.serializer(), PairOk(name), m.id))
        // Waits for the phone to close the pairing connection.
        c.receive()
    }

    private fun session(c: Conn, m: Envelope) {
        val hello = m.body(Hello.serializer())
        if (!hello.protocol.overlaps(SUPPORTED)) {
            c.send(Envelope.of("error", ErrorBody.serializer(), ErrorBody("version"), m.id))
            return
        }
        c.send(Envelope.of("hello.ok", Hello.serializer(), Hello(SUPPORTED, APP_VERSION, name, null, caps), m.id))
        control?.close()
        control = c
        try {
            while (true) {
                val e = c.receive() ?: break
                when (e.type) {
                    "ping" -> c.send(Envelope.of("pong", JsonObject.serializer(), JsonObject(emptyMap()), e.id))
                    "unpair" -> { phone = null; break }
                    "file.offer" -> offer(c, e)
                    "file.accept" -> {
                        val a = e.body(FileAccept.serializer())
                        offered[a.transferId]?.let { outgoing[a.token] = it to a.offset }
                    }
                    "file.done", "file.reject", "file.cancel" ->
                        (e.body["transferId"] as? JsonPrimitive)?.content?.let { offered.remove(it) }
                }
            }
        } finally {
            if (control === c) control = null
        }
    }

    /** The phone offers a file: accept it, resuming a part already here. */
    private fun offer(c: Conn, m: Envelope) {
        val o = m.body(FileOffer.serializer())
        FileRules.check(o, inbox.apply { mkdirs() }.usableSpace)?.let {
            c.send(Envelope.of("file.reject", FileReject.serializer(), FileReject(o.transferId.take(64), it), m.id))
            return
        }
        val part = File(inbox, "${o.transferId}.part")
        val offset = FileRules.resumeOffset(part.takeIf { it.exists() }?.length(), o.size)
        val token = FileRules.newToken()
        incoming[token] = o to offset
        c.send(Envelope.of("file.accept", FileAccept.serializer(), FileAccept(o.transferId, token, offset), m.id))
    }

    /** A data connection: chunks in for an accepted offer, or out for an offer the phone accepted. */
    private fun data(c: Conn, token: String) {
        incoming.remove(token)?.let { (o, offset) ->
            val part = File(inbox, "${o.transferId}.part")
            val ok = RandomAccessFile(part, "rw").use { f ->
                val w = ChunkWriter(f.channel, o.size, offset)
                while (!w.complete) {
                    val frame = Frames.read(c.input) ?: return  // cut off: the next offer resumes
                    check(frame.kind == 2) { "not a chunk" }
                    w.write(frame.payload)
                }
                w.verify(o.sha256)
            }
            if (ok) part.renameTo(File(inbox, FileRules.sanitize(o.name))) else part.delete()
            control?.send(Envelope.of("file.done", FileDone.serializer(), FileDone(o.transferId, ok, if (ok) null else "hash")))
            return
        }
        val (file, offset) = outgoing.remove(token) ?: return
        RandomAccessFile(file, "r").use { f -> ChunkSender.send(f.channel, file.length(), offset, c.output) }
        // The phone closes the data connection once it has every byte.
        c.input.readAllBytes()
    }

    /** One connection's frames, with the send lock that keeps frames whole. */
    private inner class Conn(val socket: Socket) {
        val input: InputStream = BufferedInputStream(socket.inputStream)
        val output: OutputStream = BufferedOutputStream(socket.outputStream)

        fun receive(): Envelope? {
            val f = Frames.read(input) ?: return null
            return Envelope.parse(f.payload).also(::note)
        }

        fun send(e: Envelope): Envelope {
            synchronized(output) { Frames.write(output, 1, e.toBytes()) }
            return e
        }

        fun close() = runCatching { socket.close() }
    }

    // ── TLS ──

    private val tls: SSLContext by lazy {
        // Always the one identity, as the phone's PhoneTls does on its side.
        val km = object : X509ExtendedKeyManager() {
            override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) = ALIAS
            override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?) = ALIAS
            override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? = null
            override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf(ALIAS)
            override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
            override fun getCertificateChain(alias: String?) = arrayOf(cert)
            override fun getPrivateKey(alias: String?) = store.getKey(ALIAS, PASSWORD) as PrivateKey
        }
        // Client certificates: the paired phone's, or any while a pairing link is open.
        val tm = object : X509ExtendedTrustManager() {
            private fun check(chain: Array<X509Certificate>) {
                val known = phone?.let { fingerprint(decode(it)) }
                if (fingerprint(chain[0]) != known && token == null) throw CertificateException("모르는 폰")
            }
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?) = check(chain)
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?, socket: Socket?) = check(chain)
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?, engine: SSLEngine?) = check(chain)
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = throw CertificateException("server only")
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("server only")
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("server only")
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // The platform's default provider: under Robolectric that is Conscrypt, as on the phone side.
        SSLContext.getInstance("TLSv1.3").apply { init(arrayOf(km), arrayOf(tm), null) }
    }

    /** An EC P-256 key with a self-signed certificate, kept in dir/peer.p12. */
    private fun loadOrCreateIdentity(): KeyStore {
        dir.mkdirs()
        val file = File(dir, "peer.p12")
        val ks = KeyStore.getInstance("PKCS12")
        if (file.exists()) return ks.apply { file.inputStream().use { load(it, PASSWORD) } }
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val subject = X500Name("CN=Mitten desktop stand-in")
        val holder = JcaX509v3CertificateBuilder(
            subject, BigInteger(64, SecureRandom()), Date(now - 86_400_000L), Date(now + 3650L * 86_400_000L),
            subject, kp.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        ks.load(null, null)
        ks.setKeyEntry(ALIAS, kp.private, PASSWORD, arrayOf(cert))
        file.outputStream().use { ks.store(it, PASSWORD) }
        return ks
    }

    companion object {
        const val APP_VERSION = "0.4.5"
        val SUPPORTED = VersionRange(1, 1)
        /** Every capability the protocol names, plus file transfer. */
        val CAPS: List<String> = listOf(
            Capability.NOTIF, Capability.NOTIF_ACTION, Capability.NOTIF_IMAGE, Capability.NOTIF_REPLY,
            Capability.NOTIF_BACKLOG, Capability.NOTIF_REPLY_CACHED, Capability.NOTIF_OUTBOX,
            Capability.NOTIF_AVATAR, Capability.NOTIF_IMAGE_FULL, Capability.SMS_SEARCH, Capability.SMS_SEND,
            Capability.SMS_READ, Capability.PHONE_STATE, Capability.PHONE_RING, Capability.CALL_DIAL,
            Capability.CALL_ACTIVE, Capability.CALL_DTMF, Capability.CLIP, Capability.CLIP_IMAGE,
            Capability.MEDIA, Capability.APP_ICON, Capability.CALL_UPDATE, Capability.CALL_LOG, Capability.OTP,
            "file",
        )
        private const val ALIAS = "peer"
        private const val PHONE = "phone.cert"
        private val PASSWORD = "mitten".toCharArray()

        private fun decode(b64: String): X509Certificate =
            CertificateFactory.getInstance("X.509")
                .generateCertificate(Base64.getDecoder().decode(b64).inputStream()) as X509Certificate

        private fun hex(bytes: Int): String =
            ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
