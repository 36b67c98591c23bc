/*
 * Orders search hits newest first by comparing their messages' time in reverse.
 */
package com.pelnefen.mitten.sms

import com.pelnefen.mitten.protocol.SmsSearchHit

class SearchHitsByTimeDescending : Comparator<SmsSearchHit> {
    override fun compare(a: SmsSearchHit, b: SmsSearchHit): Int = compareValues(b.message.time, a.message.time)
}
