/*
 * Stand-in for the device's media store provider (authority "media"), which Robolectric does not
 * have. Rows live in an SQLite table, one for all collections as on the device, so ids are unique
 * and the app's own selections and sort orders run as written. Every row is a real file under the
 * emulated external storage (<relative_path>/<_display_name>), so descriptors read and write bytes.
 * Collections: Downloads, Audio and Images under the "external" volumes. As on the device,
 * pending rows are left out of collection queries but stay reachable by their own URI, _size
 * follows the file, and inserts, updates and deletes notify observers of the item URI.
 * install() registers it over empty storage.
 */
package mitten.host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    /** The emulated external storage. */
    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            """CREATE TABLE files (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                collection TEXT NOT NULL,
                _display_name TEXT, title TEXT, mime_type TEXT, relative_path TEXT, _data TEXT,
                _size INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER,
                is_pending INTEGER DEFAULT 0, is_recording INTEGER DEFAULT 0)"""
        )
        return true
    }

    /** content://media/<volume>/downloads|audio/media|images/media[/<id>] */
    private class Target(val collection: String, val id: Long?)

    private fun target(uri: Uri): Target {
        val seg = uri.pathSegments
        require(seg.size >= 2 && seg[0].startsWith("external")) { "Unknown URI $uri" }
        val collection = when (seg[1]) {
            "downloads" -> DOWNLOADS
            "audio" -> AUDIO
            "images" -> IMAGES
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return Target(collection, seg.last().toLongOrNull())
    }

    /** The row filter for a URI, ahead of the caller's own selection. Queries of a whole collection
     *  leave pending rows out. */
    private fun where(t: Target, selection: String?, args: Array<String>?, hidePending: Boolean = false): Pair<String, Array<String>> {
        val clauses = mutableListOf("collection = ?")
        val values = mutableListOf(t.collection)
        if (t.id != null) { clauses += "_id = ?"; values += t.id.toString() } else if (hidePending) clauses += "is_pending = 0"
        if (!selection.isNullOrBlank()) clauses += "($selection)"
        return clauses.joinToString(" AND ") to (values + args.orEmpty()).toTypedArray()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = target(uri)
        val cv = ContentValues(values ?: ContentValues())
        val name = cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        val rel = (cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: DEFAULT_DIR.getValue(t.collection))
            .trimEnd('/') + "/"
        val file = unique(File(root, rel), name)
        file.parentFile!!.mkdirs()
        file.createNewFile()
        val now = System.currentTimeMillis() / 1000
        cv.put("collection", t.collection)
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
        cv.put(MediaStore.MediaColumns.DATA, file.path)
        if (!cv.containsKey(MediaStore.MediaColumns.DATE_ADDED)) cv.put(MediaStore.MediaColumns.DATE_ADDED, now)
        if (!cv.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) cv.put(MediaStore.MediaColumns.DATE_MODIFIED, now)
        val id = db.insertOrThrow("files", null, cv)
        val item = ContentUris.withAppendedId(uri, id)
        context!!.contentResolver.notifyChange(item, null)
        return item
    }

    /** "a.txt" taken → "a (1).txt", as the device names a second file. */
    private fun unique(dir: File, name: String): File {
        var f = File(dir, name)
        var n = 1
        while (f.exists()) {
            val stem = name.substringBeforeLast('.')
            val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            f = File(dir, "$stem (${n++})$ext")
        }
        return f
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val t = target(uri)
        // _size follows the file, as the device's scanner keeps it.
        db.rawQuery("SELECT _id, _data FROM files WHERE collection = ?", arrayOf(t.collection)).use { c ->
            while (c.moveToNext()) {
                db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf<Any>(File(c.getString(1)).length(), c.getLong(0)))
            }
        }
        val (w, a) = where(t, selection, selectionArgs, hidePending = true)
        return db.query("files", projection, w, a, null, null, sortOrder).apply {
            setNotificationUri(context!!.contentResolver, uri)
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        val (w, a) = where(t, selection, selectionArgs)
        val n = db.update("files", values, w, a)
        if (n > 0) context!!.contentResolver.notifyChange(uri, null)
        return n
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        val (w, a) = where(t, selection, selectionArgs)
        db.query("files", arrayOf("_data"), w, a, null, null, null).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        val n = db.delete("files", w, a)
        if (n > 0) context!!.contentResolver.notifyChange(uri, null)
        return n
    }

    override fun getType(uri: Uri): String? = row(uri, MediaStore.MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = row(uri, MediaStore.MediaColumns.DATA) ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    private fun row(uri: Uri, column: String): String? {
        val t = target(uri)
        if (t.id == null) return null
        return db.query("files", arrayOf(column), "collection = ? AND _id = ?", arrayOf(t.collection, t.id.toString()),
            null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    companion object {
        private const val DOWNLOADS = "downloads"
        private const val AUDIO = "audio"
        private const val IMAGES = "images"
        private val DEFAULT_DIR = mapOf(
            DOWNLOADS to Environment.DIRECTORY_DOWNLOADS,
            AUDIO to Environment.DIRECTORY_MUSIC,
            IMAGES to Environment.DIRECTORY_PICTURES,
        )

        /** Registers the provider under "media" over empty storage (Host.setUp gives it free space). */
        fun install(): MediaStoreProvider {
            Environment.getExternalStorageDirectory().listFiles()?.forEach { it.deleteRecursively() }
            // The previous test's store goes with its process.
            current?.db?.close()
            return Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
                .also { current = it }
        }

        private var current: MediaStoreProvider? = null
    }
}
