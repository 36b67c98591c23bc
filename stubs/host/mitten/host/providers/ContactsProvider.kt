/*
 * Stands in for the platform's contacts provider (content://com.android.contacts) as far as the app
 * reads it: phone rows inserted at content://com.android.contacts/data with the CommonDataKinds.Phone
 * columns (display_name, data1 number, data2 type, data3 label, photo_thumb_uri) are answered by
 * PhoneLookup.CONTENT_FILTER_URI (same number, compared as the platform compares numbers) and by
 * Phone.CONTENT_FILTER_URI (a name word or the number's digits starting with the query), each with
 * the caller's projection.
 */
package mitten.host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.telephony.PhoneNumberUtils
import java.util.concurrent.CopyOnWriteArrayList

class ContactsProvider : ContentProvider() {
    private val phones = CopyOnWriteArrayList<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(uri.pathSegments == listOf("data")) { "unknown uri $uri" }
        val v = ContentValues(values ?: ContentValues())
        v.put("_id", phones.size + 1L); v.put("number", v.getAsString("data1"))
        phones += v
        return ContentUris.withAppendedId(uri, v.getAsLong("_id"))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       sortOrder: String?): Cursor {
        val seg = uri.pathSegments
        val q = seg.lastOrNull().orEmpty()
        val rows = when {
            seg.size == 2 && seg[0] == "phone_lookup" ->
                phones.filter { PhoneNumberUtils.compare(it.getAsString("data1"), q) }
            seg.size == 4 && seg.take(3) == listOf("data", "phones", "filter") -> {
                val digits = q.filter(Char::isDigit)
                phones.filter { p ->
                    p.getAsString("display_name").orEmpty().split(' ').any { it.startsWith(q.trim(), true) } ||
                        digits.isNotEmpty() && p.getAsString("data1").orEmpty().filter(Char::isDigit).startsWith(digits)
                }
            }
            else -> throw IllegalArgumentException("unknown uri $uri")
        }
        val cols = projection ?: arrayOf("_id", "display_name", "data1", "data2", "data3", "photo_thumb_uri")
        return MatrixCursor(cols).apply { rows.forEach { r -> addRow(cols.map { r.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    override fun getType(uri: Uri): String? = null
}
