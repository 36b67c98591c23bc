/*
 * Estimates the peer's clock offset, assuming the pong was stamped at the midpoint of the round
 * trip.
 */
package com.pelnefen.mitten.protocol

/**
 * 핑/퐁 시각으로 상대 시계의 어긋남을 구한다:
 *   offset = 응답자 시각 - 왕복 중점.
 */
object ClockOffset {
    /**
     * For example, a ping sent at 1,000, stamped 1,600 by the peer and received at 1,200 gives
     * 1,600 − 1,100 = 500.
     */
    fun of(pingSent: Long, pongTs: Long, pongReceived: Long): Long =
        pongTs - (pingSent + (pongReceived - pingSent) / 2)
}
