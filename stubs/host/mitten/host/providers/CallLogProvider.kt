/*
 * Stands in for the device's call log provider (authority "call_log", CallLog.Calls), which
 * Robolectric does not have. Rows live in an in-memory SQLite table with the CallLog.Calls columns
 * the app reads; query hands projection, selection, arguments and sort order to SQLite as the
 * device provider does. insert notifies observers of CallLog.Calls.CONTENT_URI. Tests register it with
 * Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY).
 */
package mitten.host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CallLog

class CallLogProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null name gives an in-memory database that lives as long as this provider.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE $TABLE (" +
                        "${CallLog.Calls._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "${CallLog.Calls.NUMBER} TEXT, " +
                        "${CallLog.Calls.DATE} INTEGER, " +
                        "${CallLog.Calls.DURATION} INTEGER DEFAULT 0, " +
                        "${CallLog.Calls.TYPE} INTEGER, " +
                        "${CallLog.Calls.CACHED_NAME} TEXT)"
                )
            }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert(TABLE, null, values)
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("delete")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("update")

    override fun getType(uri: Uri): String = CallLog.Calls.CONTENT_TYPE

    private companion object {
        const val TABLE = "calls"
    }
}
