/*
 * Stands in for an RCS-capable messages app's content://im provider: the im/chat (text) and im/ft
 * (file) tables the reader queries, in SmsDb (thread_id, date in ms, type 1 = incoming, read, body or
 * file_name, content_type, recipients separated by ';' or ',', address, hidden). Queries take the
 * caller's projection, selection and order as SQL; inserts notify content://im/ observers.
 */
package mitten.host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class SmsImProvider : ContentProvider() {
    override fun onCreate() = true

    private fun table(uri: Uri) = uri.pathSegments.firstOrNull()?.takeIf { it == "chat" || it == "ft" }
        ?: throw IllegalArgumentException("unknown uri $uri")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       sortOrder: String?): Cursor =
        SmsDb.of(context!!).query(table(uri), projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
        val id = SmsDb.of(context!!).insert(table(uri), null, v)
        return ContentUris.withAppendedId(uri, id).also { context!!.contentResolver.notifyChange(it, null) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun getType(uri: Uri): String? = null
}
