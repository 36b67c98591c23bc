/*
 * Turns raw platform integers for call state, call-log type and disconnect cause into wire labels,
 * decides whether a call update is sent, and finds self-managed calls that repeat a regular call's
 * number. Every function is pure, and hidden relies on sameNumber to compare numbers.
 */
package com.pelnefen.mitten.protocol

/**
 * Rules for reporting phone calls, on plain values so they can be tested.
 */
object InCallRules {
    /**
     * Callers pass raw platform ints, so each value must equal the platform constant its name
     * refers to.
     */
    private const val CAUSE_CANCELED = 4
    private const val CAUSE_LOCAL = 2
    private const val CAUSE_MISSED = 5
    private const val CAUSE_REJECTED = 6
    private const val CAUSE_REMOTE = 3
    private const val LOG_ANSWERED_EXTERNALLY = 7
    private const val LOG_INCOMING = 1
    private const val LOG_MISSED = 3
    private const val LOG_OUTGOING = 2
    private const val LOG_REJECTED = 5
    private const val STATE_ACTIVE = 4
    private const val STATE_CONNECTING = 9
    private const val STATE_DIALING = 1
    private const val STATE_DISCONNECTED = 7
    private const val STATE_DISCONNECTING = 10
    private const val STATE_HOLDING = 3
    private const val STATE_NEW = 0
    private const val STATE_RINGING = 2
    private const val STATE_SELECT_PHONE_ACCOUNT = 8
    private const val STATE_SIMULATED_RINGING = 13

    /** A call as the rules see it: whether it is self-managed, and its number if any. */
    data class Seen(val selfManaged: Boolean, val number: String?)

    /**
     * Telecom call states to wire labels. A new call and unknown states give
     * null.
     */
    fun state(telecom: Int): String? = when (telecom) {
        /**
         * Selecting a phone account and connecting both report as dialing, so every stage before
         * the call is placed shares one label.
         */
        STATE_DIALING, STATE_SELECT_PHONE_ACCOUNT, STATE_CONNECTING -> "dialing"
        STATE_RINGING, STATE_SIMULATED_RINGING -> "ringing"
        STATE_HOLDING -> "holding"
        STATE_ACTIVE -> "active"
        STATE_DISCONNECTED, STATE_DISCONNECTING -> "ended"
        else -> null
    }

    /**
     * Call-log type constants (CallLog.Calls.TYPE) to listener labels.
     * A call answered externally counts as incoming.
     */
    fun logType(type: Int): String? = when (type) {
        LOG_INCOMING, LOG_ANSWERED_EXTERNALLY -> "incoming"
        LOG_OUTGOING -> "outgoing"
        LOG_MISSED -> "missed"
        LOG_REJECTED -> "rejected"
        else -> null
    }

    /**
     * DisconnectCause constants to wire labels. A canceled call counts as
     * ended locally.
     */
    fun cause(code: Int): String = when (code) {
        CAUSE_LOCAL, CAUSE_CANCELED -> "local"
        CAUSE_REMOTE -> "remote"
        CAUSE_MISSED -> "missed"
        // Unlike state and logType, an unknown code gives other rather than null.
        CAUSE_REJECTED -> "rejected"
        else -> "other"
    }

    /**
     * A call is published when call alerts are on, or when it has ended and
     * was already sent before.
     */
    fun publish(callAlerts: Boolean, ended: Boolean, alreadySent: Boolean): Boolean =
        callAlerts || (ended && alreadySent)

    /**
     * Indices of self-managed calls whose number matches the number of a call
     * that is not self-managed.
     */
    fun hidden(calls: List<Seen>): Set<Int> = calls.indices.filter { i ->
        val self = calls[i]
        // Only self-managed calls with a number can be hidden; for example, a self-managed +1 555
        // 123 4567 beside a regular 555-123-4567 is hidden, since 15551234567 and 5551234567 share
        // the last 8 digits 51234567.
        self.selfManaged && self.number != null &&
            calls.any { other -> !other.selfManaged && other.number != null &&
                sameNumber(other.number, self.number) }
    }.toSet()

    /**
     * Compares digits only: equal, or both at least 8 digits long with the
     * same last 8 digits.
     */
    fun sameNumber(a: String, b: String): Boolean {
        val da = a.filter { it.isDigit() }
        val db = b.filter { it.isDigit() }
        // Numbers with no digits never match, and shorter ones must match exactly: 123 and 0123
        // differ because the shorter has fewer than 8 digits.
        return da.isNotEmpty() && db.isNotEmpty() &&
            (da == db || (minOf(da.length, db.length) >= 8 &&
                da.takeLast(8) == db.takeLast(8)))
    }
}
