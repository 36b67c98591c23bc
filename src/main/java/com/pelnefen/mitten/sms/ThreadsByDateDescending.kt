/*
 * Orders raw thread records newest first by reversed date comparison.
 */
package com.pelnefen.mitten.sms

class ThreadsByDateDescending : Comparator<SmsReaderThreadsRaw> {
    override fun compare(a: SmsReaderThreadsRaw, b: SmsReaderThreadsRaw): Int = compareValues(b.date, a.date)
}
