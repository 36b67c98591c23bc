/*
 * Stands in for the platform's SMS provider (content://sms, Telephony.Sms): rows live in SmsDb's sms
 * table. Queries take the caller's projection, selection and order as SQL; content://sms/<id> narrows
 * to one row and content://sms/inbox|sent|draft|outbox to one type. An insert without thread_id files
 * the message under the thread of its address; every insert updates that thread and notifies.
 */
package mitten.host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class SmsProvider : ContentProvider() {
    override fun onCreate() = true

    private fun where(uri: Uri, selection: String?): String? {
        val seg = uri.pathSegments
        val own = when {
            seg.isEmpty() -> null
            seg[0].toLongOrNull() != null -> "_id=${seg[0].toLong()}"
            else -> "type=${TYPES[seg[0]] ?: throw IllegalArgumentException("unknown uri $uri")}"
        }
        return listOfNotNull(own, selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
            .joinToString(" AND ").ifEmpty { null }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       sortOrder: String?): Cursor =
        SmsDb.of(context!!).query("sms", projection, where(uri, selection), args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val db = SmsDb.of(context!!)
        val v = ContentValues(values ?: ContentValues())
        uri.pathSegments.firstOrNull()?.let { TYPES[it] }?.let { v.put("type", it) }
        if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
        val thread = v.getAsLong("thread_id")
            ?: SmsDb.threadFor(db, listOf(v.getAsString("address"))).also { v.put("thread_id", it) }
        val id = db.insert("sms", null, v)
        SmsDb.touch(db, thread)
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id).also { SmsDb.changed(context!!, it) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun getType(uri: Uri): String? = null

    private companion object {
        val TYPES = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4)
    }
}
