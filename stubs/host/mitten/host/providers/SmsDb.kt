/*
 * Stands in for the device's telephony message store (mmssms.db) behind the sms, mms, mms-sms and
 * im providers: one in-memory SQLite database per application, with the tables and columns the
 * platform providers expose (sms, pdu, part, addr, threads, canonical_addresses) plus the im/chat
 * and im/ft tables of an RCS-capable messages app. Messages land in a thread found or made from
 * their addresses, and each write brings the thread's date, snippet, count and read flag up to date,
 * as the platform's triggers do.
 */
package mitten.host.providers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.util.WeakHashMap

object SmsDb {
    private val dbs = WeakHashMap<Context, SQLiteDatabase>()

    /** The store of this application; a new application (a new test) starts empty. */
    @Synchronized
    fun of(context: Context): SQLiteDatabase = dbs.getOrPut(context.applicationContext) {
        SQLiteDatabase.create(null).also { d -> SCHEMA.forEach(d::execSQL) }
    }

    private val SCHEMA = listOf(
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER," +
            " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0," +
            " type INTEGER, body TEXT, status INTEGER DEFAULT -1)",
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER," +
            " read INTEGER DEFAULT 0, m_type INTEGER, ct_t TEXT)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)",
        "CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0," +
            " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1," +
            " type INTEGER DEFAULT 0)",
        "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
        "CREATE TABLE chat (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, type INTEGER," +
            " read INTEGER DEFAULT 0, body TEXT, content_type TEXT, recipients TEXT, address TEXT," +
            " hidden INTEGER DEFAULT 0)",
        "CREATE TABLE ft (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, type INTEGER," +
            " read INTEGER DEFAULT 0, content_type TEXT, file_name TEXT, recipients TEXT, address TEXT," +
            " hidden INTEGER DEFAULT 0)",
    )

    /** The thread of exactly these addresses, made (with their canonical ids) when missing. */
    fun threadFor(db: SQLiteDatabase, addresses: List<String>): Long {
        val ids = addresses.map { a ->
            db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?", arrayOf(a)).use {
                if (it.moveToFirst()) it.getLong(0) else null
            } ?: db.insert("canonical_addresses", null, ContentValues().apply { put("address", a) })
        }.sorted().joinToString(" ")
        return db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", arrayOf(ids)).use {
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: db.insert("threads", null, ContentValues().apply {
            put("recipient_ids", ids); put("date", System.currentTimeMillis())
        })
    }

    /** Recounts a thread from its SMS and MMS rows: newest date and snippet, count, read flag. */
    fun touch(db: SQLiteDatabase, thread: Long) {
        val rows = db.rawQuery(
            "SELECT date, body, read FROM sms WHERE thread_id=? AND type<>3 UNION ALL " +
                "SELECT p.date * 1000, (SELECT group_concat(text, ' ') FROM part WHERE mid=p._id AND ct='text/plain')," +
                " p.read FROM pdu p WHERE p.thread_id=? AND p.msg_box<>3 ORDER BY 1 DESC",
            arrayOf("$thread", "$thread"),
        )
        rows.use { c ->
            if (!c.moveToFirst()) return
            val v = ContentValues().apply {
                put("date", c.getLong(0)); put("snippet", c.getString(1)); put("message_count", c.count)
            }
            var read = 1
            do { if (c.getInt(2) == 0) read = 0 } while (c.moveToNext())
            v.put("read", read)
            db.update("threads", v, "_id=?", arrayOf("$thread"))
        }
    }

    /** Tells observers of the row and of content://mms-sms/ (the conversation list), as the platform does. */
    fun changed(context: Context, uri: Uri) {
        context.contentResolver.notifyChange(uri, null)
        context.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)
    }
}
