/*
 * Orders search hits newest first by comparing their messages' time in reverse.
 */
package com.pelnefen.mitten.sms

import com.pelnefen.mitten.protocol.SmsSearchHit

class SearchHitsByTimeDescending : Comparator<SmsSearchHit> {
    override fun compare(o: SmsSearchHit, o1: SmsSearchHit): Int = compareValues(o1.message.time, o.message.time)
}
