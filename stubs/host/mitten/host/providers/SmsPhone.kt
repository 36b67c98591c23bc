/*
 * Stands in for the phone around the SMS code: setUp registers the message and contacts provider
 * stand-ins under their platform authorities and declares the messaging feature the platform needs
 * to hand out SmsManager. completeSend plays the radio and the framework's record of sent texts for
 * the last send Robolectric's SmsManager shadow recorded: it stores the text in content://sms (sent,
 * or failed) and fires each part's sent intent with the result code and the stored row's uri.
 */
package mitten.host.providers

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object SmsPhone {
    fun setUp(context: Context) {
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
        Robolectric.setupContentProvider(SmsMmsProvider::class.java, "mms")
        Robolectric.setupContentProvider(SmsThreadsProvider::class.java, "mms-sms")
        Robolectric.setupContentProvider(SmsImProvider::class.java, "im")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(context.packageManager).setSystemFeature("android.hardware.telephony.messaging", true)
    }

    /** Finishes the last recorded send with [result]; false when nothing was sent. */
    fun completeSend(context: Context, result: Int = Activity.RESULT_OK): Boolean {
        val sm = shadowOf(context.getSystemService(SmsManager::class.java))
        val one = sm.lastSentTextMessageParams
        val many = sm.lastSentMultipartTextMessageParams
        val (address, parts, intents) = one?.let { Triple(it.destinationAddress, listOf(it.text), listOf(it.sentIntent)) }
            ?: many?.let { Triple(it.destinationAddress, it.parts, it.sentIntents) } ?: return false
        sm.clearLastSentTextMessageParams(); sm.clearLastSentMultipartTextMessageParams()
        val row = context.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", address); put("body", parts.joinToString("")); put("read", 1)
            put("type", if (result == Activity.RESULT_OK) Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_FAILED)
        })
        intents.forEach { it?.send(context, result, Intent().putExtra("uri", row.toString())) }
        return true
    }
}
