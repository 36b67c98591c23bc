package com.pelnefen.mitten.notif

import com.pelnefen.mitten.protocol.Envelope
import kotlinx.serialization.KSerializer
import mitten.host.Host
import mitten.host.desktop.DesktopPeer
import org.junit.Assert.assertTrue

/** Plays the system until the peer has an envelope of [type] whose body matches, and gives that body. */
fun <T> DesktopPeer.await(type: String, serializer: KSerializer<T>, where: (T) -> Boolean = { true }): T {
    var found: T? = null
    assertTrue("no $type", Host.pump { received.filter { it.type == type }.map { it.body(serializer) }.firstOrNull(where)?.also { found = it } != null })
    return found!!
}

/** Plays the system until the phone answers [sent], and gives the answer's body. */
fun <T> DesktopPeer.answer(sent: Envelope, serializer: KSerializer<T>): T {
    var found: Envelope? = null
    assertTrue("no answer to ${sent.type}", Host.pump { received.firstOrNull { it.re == sent.id }?.also { found = it } != null })
    return found!!.body(serializer)
}
