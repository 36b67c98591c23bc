/*
 * Stand-in for androidx.core.content.FileProvider (androidx.core:core), which is served only from
 * Google's Maven repository, out of reach here. Only what the app uses: getUriForFile, and the
 * provider side the clipboard and share targets read (query for name and size, getType,
 * openFile). The roots come from the <paths> xml named by the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data, as in the library; a URI is
 * content://<authority>/<root name>/<path under the root>.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    private lateinit var roots: Map<String, File>

    override fun onCreate(): Boolean = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        if (info.exported) throw SecurityException("Provider must not be exported")
        if (!info.grantUriPermissions) throw SecurityException("Provider must grant uri permissions")
        roots = roots(context, info.authority.split(';').first())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val file = fileFor(roots, uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val names = ArrayList<String>()
        val values = ArrayList<Any?>()
        for (col in cols) when (col) {
            OpenableColumns.DISPLAY_NAME -> { names += col; values += file.name }
            OpenableColumns.SIZE -> { names += col; values += file.length() }
        }
        return MatrixCursor(names.toTypedArray(), 1).apply { addRow(values) }
    }

    override fun getType(uri: Uri): String {
        val file = fileFor(roots, uri)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(roots, uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (fileFor(roots, uri).delete()) 1 else 0

    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"
        private val cache = HashMap<String, Map<String, File>>()

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }
                ?.let { it.key to it.value }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val rest = path.removePrefix(root.path).trimStart('/')
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(rest, "/")).build()
        }

        private fun roots(context: Context, authority: String): Map<String, File> = synchronized(cache) {
            cache.getOrPut(authority) { parse(context, authority) }
        }

        /** Reads <paths>: each child names a root under one of the app's or the device's directories. */
        private fun parse(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val res = info.metaData?.getInt(META_DATA, 0) ?: 0
            require(res != 0) { "Missing $META_DATA meta-data" }
            val roots = LinkedHashMap<String, File>()
            val xml = context.resources.getXml(res)
            while (true) {
                val type = xml.next()
                if (type == XmlPullParser.END_DOCUMENT) break
                if (type != XmlPullParser.START_TAG) continue
                // In this stub an external-media-path element falls through to null and adds no
                // root. androidx's FileProvider maps it to the app's first external media
                // directory.
                val base = when (xml.name) {
                    "root-path" -> File("/")
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-path" -> Environment.getExternalStorageDirectory()
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = xml.getAttributeValue(null, "name")
                require(!name.isNullOrEmpty()) { "Name must not be empty" }
                val path = xml.getAttributeValue(null, "path").orEmpty()
                roots[name] = File(base, path).canonicalFile
            }
            return roots
        }

        private fun fileFor(roots: Map<String, File>, uri: Uri): File {
            val encoded = uri.encodedPath.orEmpty().trimStart('/')
            val root = roots[Uri.decode(encoded.substringBefore('/'))]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            // In this stub an IOException from canonicalFile propagates unchanged. androidx's
            // FileProvider catches it and throws IllegalArgumentException instead.
            val file = File(root, Uri.decode(encoded.substringAfter('/', ""))).canonicalFile
            if (file.path != root.path && !file.path.startsWith(root.path + "/"))
                throw SecurityException("Resolved path jumped beyond configured root")
            return file
        }
    }
}
