/*
 * Orders SMS messages newest first by comparing the second message's time against the first's.
 */
package com.pelnefen.mitten.sms

import com.pelnefen.mitten.protocol.SmsMessage

class MessagesByTimeDescending : Comparator<SmsMessage> {
    override fun compare(a: SmsMessage, b: SmsMessage): Int = compareValues(b.time, a.time)
}
