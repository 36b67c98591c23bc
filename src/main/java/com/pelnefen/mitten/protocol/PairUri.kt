/*
 * Turns pairing QR text into a PairUri: the raw query is split into pairs, values are URL-decoded,
 * and required keys go through need, so callers get either a complete object or an
 * IllegalArgumentException.
 */
package com.pelnefen.mitten.protocol

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * mitten://pair?v=1&host=<주소,...>&port=<포트>&fp=<인증서 지문 hex>&t=<토큰>
 * &n=<기기 이름>[&bt=<BT 주소>][&rh=<원격 주소,...>] — &n 은 필수.
 */
/**
 * `remoteHosts` 는 `rh` 의 주소들을 [RemoteRoute.filter] 로 거른 목록. `rh` 가 없으면 빈 리스트.
 */
data class PairUri(
        val v: Int,
        val hosts: List<String>,
        val port: Int,
        val fp: String,
        val token: String,
        val name: String,
        val bt: String?,
        val remoteHosts: List<String> = emptyList(),
) {
companion object {
fun parse(text: String): PairUri {
val uri = try { URI(text.trim()) } catch (e: URISyntaxException) { throw IllegalArgumentException(e.message, e) }
require(uri.scheme == "mitten" && uri.host == "pair") { "Mitten 페어링 QR 이 아님" }
val raw = (uri.rawQuery ?: "")
// Splitting the raw text before decoding keeps an encoded & or = inside a value intact; a repeated
// key keeps its last value.
val params = raw.split("&").filter { it.isNotEmpty() }.associate {
// A bare key like "bt" gets an empty value, which need and bt both treat as absent.
val (k, v) = (it.split("=", limit = 2) + "").take(2)
k to URLDecoder.decode(v, Charsets.UTF_8)
}
fun need(k: String) = params[k]?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("QR 에 $k 없음")
return PairUri(
v = need("v").toInt(),
hosts = need("host").split(",").filter { it.isNotEmpty() },
port = need("port").toInt(),
fp = need("fp").lowercase(),
token = need("t"),
// 공백 제거 + 제어/포맷 문자 스트립, 남는 게 없으면 거부
name = PeerName.clean(need("n")).ifEmpty { throw IllegalArgumentException("QR 에 n 없음") },
bt = params["bt"]?.takeIf { it.isNotEmpty() },
remoteHosts = params["rh"].orEmpty().split(",").filter { it.isNotEmpty() }.let(RemoteRoute::filter),
)
}
}
}
