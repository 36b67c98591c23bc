/*
 * Command line of the desktop stand-in (DesktopPeer): starts it, prints its pairing link, prints
 * every envelope it receives as one JSON line, and sends what stdin gives it, one line each:
 *   <type> [json body]   any envelope, e.g. `notif.dismiss {"key":"k1"}`
 *   unpair               unpair from the desktop side
 *   file <path>          offer a file to the phone
 *   link                 print a fresh pairing link
 * Options: --port N (default 0: any free port), --name NAME, --dir DIR (key, paired phone, inbox).
 */
package mitten.host.desktop

import java.io.File

fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val peer = DesktopPeer(
        port = opt["port"]?.toInt() ?: 0,
        name = opt["name"] ?: "테스트 맥",
        dir = File(opt["dir"] ?: "target/desktop-peer"),
        out = { synchronized(System.out) { println(it) } },
    ).start()
    System.err.println("desktop stand-in on 127.0.0.1:${peer.port} fp=${peer.fp} dir=${peer.dir}")
    println(peer.link())
    while (true) {
        val line = readlnOrNull()?.trim() ?: break
        try {
            when {
                line.isEmpty() -> Unit
                line == "unpair" -> peer.unpair()
                line == "link" -> println(peer.link())
                line.startsWith("file ") -> System.err.println("offered ${peer.sendFile(File(line.removePrefix("file ").trim()))}")
                else -> peer.sendLine(line)
            }
        } catch (e: Exception) {
            System.err.println("! ${e.javaClass.simpleName}: ${e.message}")
        }
    }
    // Without stdin (started in the background) it keeps serving until killed.
    Thread.sleep(Long.MAX_VALUE)
}
