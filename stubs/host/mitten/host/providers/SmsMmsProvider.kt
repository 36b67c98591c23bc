/*
 * Stands in for the platform's MMS provider (content://mms, Telephony.Mms): messages in SmsDb's pdu
 * table (dates in seconds), their parts at content://mms/part and content://mms/<id>/part, their
 * addresses at content://mms/<id>/addr. Queries take the caller's projection, selection and order as
 * SQL. A message needs its thread_id; inserting it or a part updates the thread and notifies.
 */
package mitten.host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class SmsMmsProvider : ContentProvider() {
    override fun onCreate() = true

    /** The table a uri names, and the row filter its path adds. */
    private fun target(uri: Uri): Pair<String, String?> {
        val seg = uri.pathSegments
        val id = seg.firstOrNull()?.toLongOrNull()
        return when {
            seg.isEmpty() -> "pdu" to null
            seg == listOf("part") -> "part" to null
            id != null && seg.size == 1 -> "pdu" to "_id=$id"
            id != null && seg[1] == "part" -> "part" to "mid=$id"
            id != null && seg[1] == "addr" -> "addr" to "msg_id=$id"
            else -> throw IllegalArgumentException("unknown uri $uri")
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       sortOrder: String?): Cursor {
        val (table, own) = target(uri)
        val where = listOfNotNull(own, selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
            .joinToString(" AND ").ifEmpty { null }
        return SmsDb.of(context!!).query(table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val db = SmsDb.of(context!!)
        val (table, _) = target(uri)
        val v = ContentValues(values ?: ContentValues())
        val owner = uri.pathSegments.firstOrNull()?.toLongOrNull()
        when (table) {
            "pdu" -> if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000)
            "part" -> v.put("mid", owner)
            "addr" -> v.put("msg_id", owner)
        }
        val id = db.insert(table, null, v)
        val pdu = if (table == "pdu") id else owner
        db.rawQuery("SELECT thread_id FROM pdu WHERE _id=?", arrayOf("$pdu")).use {
            if (it.moveToFirst()) SmsDb.touch(db, it.getLong(0))
        }
        return ContentUris.withAppendedId(uri, id).also { SmsDb.changed(context!!, it) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun getType(uri: Uri): String? = null
}
