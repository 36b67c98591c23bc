/*
 * Orders SMS messages newest first by comparing the second message's time against the first's.
 */
package com.pelnefen.mitten.sms

import com.pelnefen.mitten.protocol.SmsMessage

class MessagesByTimeDescending : Comparator<SmsMessage> {
    override fun compare(o: com.pelnefen.mitten.protocol.SmsMessage, o1: com.pelnefen.mitten.protocol.SmsMessage): Int = compareValues(o1.time, o.time)
}
