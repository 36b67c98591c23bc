/*
 * Stands in for the update feed: the site's https://mitten.example/u/android.json, its direct
 * fallback https://r2-bucket.example/android.json, and the release APK they point at. A small HTTPS
 * server on loopback, given the release's version, build and APK; the APK answers Range requests
 * (200, 206, 416). The run maps both host names to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/host/mitten/host/feed/hosts and trusts feed.p12's certificate with
 * -Djavax.net.ssl.trustStore=stubs/host/mitten/host/feed/trust.p12, so the code's URLs stay.
 */
package mitten.host.feed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Feed(val version: String, val build: Int, val apk: File, private val port: Int = 443) {
    /** The release fields a run may change before a check; url and sha256 start from the APK. */
    var url = "https://$SITE/u/${apk.name}"
    var sha256: String? = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
        .joinToString("") { "%02x".format(it) }
    var minSdk: Int? = null
    var notes: String? = null

    /** Hosts that answer 503, as a site that is down. */
    val down: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** When set, the next APK response stops after this many bytes, as a cut connection. */
    @Volatile var cutAfter: Long? = null

    /** Every request served, in order. */
    class Hit(val host: String, val path: String, val query: String?, val range: String?, val status: Int)
    val log = CopyOnWriteArrayList<Hit>()

    private var server: HttpsServer? = null

    fun start(): Feed {
        val ks = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("mitten.feed.keystore") ?: KEYSTORE).use { load(it, PASS) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASS) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "feed").apply { isDaemon = true } }
            createContext("/") { ex -> ex.use { serve(it) } }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    fun releaseJson(): String = buildJsonObject {
        put("version", version); put("build", build); put("url", url)
        notes?.let { put("notes", it) }; minSdk?.let { put("minSdk", it) }; sha256?.let { put("sha256", it) }
    }.toString()

    private fun serve(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val range = ex.requestHeaders.getFirst("Range")
        fun answer(status: Int) = log.add(Hit(host, path, ex.requestURI.rawQuery, range, status))
        when {
            host in down -> { answer(503); ex.sendResponseHeaders(503, -1) }
            ex.requestMethod != "GET" -> { answer(405); ex.sendResponseHeaders(405, -1) }
            path == "/u/android.json" && host == SITE || path == "/android.json" && host == DIRECT -> {
                val body = releaseJson().encodeToByteArray()
                answer(200)
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            path == "/u/${apk.name}" && host == SITE -> sendApk(ex, range, ::answer)
            else -> { answer(404); ex.sendResponseHeaders(404, -1) }
        }
    }

    /** Sends the APK whole (200) or from the Range start (206); a start past the end gives 416. */
    private fun sendApk(ex: HttpExchange, range: String?, answer: (Int) -> Unit) {
        val bytes = apk.readBytes()
        val size = bytes.size.toLong()
        val m = range?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it.trim()) }
        val start = m?.groupValues?.get(1)?.toLong() ?: 0L
        val end = m?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        if (m != null && (start >= size || start > end)) {
            answer(416)
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            ex.sendResponseHeaders(416, -1)
            return
        }
        val status = if (m != null) 206 else 200
        if (m != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        val length = end - start + 1
        answer(status)
        ex.sendResponseHeaders(status, length)
        val cut = cutAfter?.also { cutAfter = null }
        val out = ex.responseBody
        out.write(bytes, start.toInt(), (cut?.coerceAtMost(length) ?: length).toInt())
        out.flush()
        // A cut closes the connection short of Content-Length: the client sees the stream end early.
        if (cut != null && cut < length) throw IOException("cut")
    }

    companion object {
        const val SITE = "mitten.example"
        const val DIRECT = "r2-bucket.example"
        const val KEYSTORE = "stubs/host/mitten/host/feed/feed.p12"
        private val PASS = "mitten-feed".toCharArray()
    }
}

/** `Feed <version> <build> <apk> [port]`: serves until the process is stopped. */
fun main(args: Array<String>) {
    require(args.size >= 3) { "usage: Feed <version> <build> <apk> [port]" }
    val feed = Feed(args[0], args[1].toInt(), File(args[2]), args.getOrNull(3)?.toInt() ?: 443).start()
    println("feed: https://${Feed.SITE}/u/android.json and https://${Feed.DIRECT}/android.json -> ${feed.releaseJson()}")
    Thread.currentThread().join()
}
