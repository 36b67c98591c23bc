/*
 * Orders raw thread records newest first by reversed date comparison.
 */
package com.pelnefen.mitten.sms

class ThreadsByDateDescending : Comparator<SmsReaderThreadsRaw> {
    override fun compare(o: SmsReaderThreadsRaw, o1: SmsReaderThreadsRaw): Int = compareValues(o1.date, o.date)
}
