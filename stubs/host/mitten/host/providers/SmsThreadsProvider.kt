/*
 * Stands in for the platform's mms-sms provider (content://mms-sms, Telephony.MmsSms and
 * Telephony.Threads): conversations?simple=true is SmsDb's threads table (_id, date, message_count,
 * recipient_ids as space-separated canonical ids, snippet, read), canonical-addresses maps those ids
 * to addresses, and threadID?recipient=... finds or makes the thread of its recipients, as
 * Telephony.Threads.getOrCreateThreadId asks. Queries take the caller's projection, selection and
 * order as SQL.
 */
package mitten.host.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class SmsThreadsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       sortOrder: String?): Cursor {
        val db = SmsDb.of(context!!)
        val table = when (uri.pathSegments.firstOrNull()) {
            "conversations" -> "threads"
            "canonical-addresses" -> "canonical_addresses"
            "threadID" -> {
                val recipients = uri.getQueryParameters("recipient")
                require(recipients.isNotEmpty()) { "no recipient in $uri" }
                return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(SmsDb.threadFor(db, recipients))) }
            }
            else -> throw IllegalArgumentException("unknown uri $uri")
        }
        return db.query(table, projection, selection, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("not used by the app")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun getType(uri: Uri): String? = null
}
