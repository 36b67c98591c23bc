/*
 * Turns a failed pairing attempt, given as a thrown exception plus the phase it failed in, into
 * one Kind by checking its cause chain against ordered rules where the first match wins.
 */
package com.pelnefen.mitten.protocol

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Maps a pairing failure to a cause the caller can act on.
 *
 * Classification only inspects the `cause` chain (up to 16 levels) and the failing [Phase].
 */
object PairFailure {

    /**
     * @param phase where the attempt died. WAIT_ALLOW is the wait for the user's Allow/Deny.
     */
    enum class Phase { CONNECT, WAIT_ALLOW }

    enum class Kind {
        /** A fingerprint mismatch anywhere in the cause chain: the peer isn't our Mac. */
        NOT_THIS_MAC,

        /** Timed out waiting for the user's Allow/Deny. */
        NO_ALLOW,

        /** Failed on IO while waiting for the user's Allow/Deny. */
        DROPPED,

        /** Failed on IO outside the wait for Allow/Deny. */
        UNREACHABLE,

        /** Unclassified. */
        OTHER,
    }

    fun classify(phase: Phase, e: Throwable): Kind {
        // Starts with e itself and follows cause links until null or 16 entries, so a cyclic chain
        // still ends.
        val causes = generateSequence(e) { it.cause }.take(16).toList()
        // A mismatch wins in either phase.
        if (causes.any { it is FingerprintMismatch }) return Kind.NOT_THIS_MAC
        // SocketTimeoutException is an IOException, so this check must come before the DROPPED
        // check or timeouts would count as DROPPED.
        if (phase == Phase.WAIT_ALLOW && causes.any { it is SocketTimeoutException }) return Kind.NO_ALLOW
        // Any other IO failure while waiting for the answer counts as a dropped request.
        if (phase == Phase.WAIT_ALLOW && causes.any { it is IOException }) return Kind.DROPPED
        // A timeout during CONNECT also lands here.
        if (causes.any { it is IOException }) return Kind.UNREACHABLE
        return Kind.OTHER
    }
}
