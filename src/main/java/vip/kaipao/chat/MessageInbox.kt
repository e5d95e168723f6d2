/*
 * Keeps a per-account message cache in SQLite, made of an event log, one snapshot per account and
 * a trim boundary. append checks the event's JSON "type" on the caller's thread. On the single
 * worker it inserts the event under a hashed owner key, drops older rows of replaceable kinds and
 * trims the owner to the row and size limits. readStored returns a JSON page holding an optional
 * snapshot and the events after a cursor, and flags reset when trimmed events were skipped. save
 * stores a snapshot at a cursor and deletes the events it covers. Because all database work is
 * queued on one thread, calls apply in submission order.
 */
package vip.kaipao.chat

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.JsonReader
import android.util.Log
import org.json.JSONObject
import java.io.StringReader
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// 持久收件箱；事件按 SQLite 自增 seq 续传，快照按 token+站点隔离。
object MessageInbox {
    /**
     * Broadcast only within this package, after an append commits, when notifyPage is set and the
     * app is in the foreground.
     */
    const val ACTION_MESSAGES = "vip.kaipao.chat.MESSAGES_SAVED"
    private const val MAX_EVENTS = 5000
    /**
     * Compared with the per-owner sum of the chars column, not with real storage size.
     */
    private const val INBOX_CHARS = 16 * 1024 * 1024
    /**
     * Caps the event text in one page, though the first event of a page is always included
     * whatever its size.
     */
    private const val PAGE_CHARS = 256 * 1024
    /**
     * save refuses longer snapshots, and readStored asks for a reset instead of returning a stored
     * one above this size.
     */
    private const val SNAPSHOT_CHARS = 2 * 1024 * 1024
    /**
     * append rejects any event whose top-level type is not in this set, so nothing else reaches
     * the database.
     */
    private val types = setOf("history", "chat", "edit", "recall", "cleared", "pmHistory", "pmConvs",
        "pm", "pmSelf", "pmEcho", "pmEdited", "pmRecalled", "pmDeleted", "pmCleared", "pmPinned",
        "pinned", "readSync", "pmReadSync", "profile", "readState", "muted", "mutedList", "muteAll",
        "notice", "site", "members", "renamed")
    /**
     * For these kinds only the newest row per owner is kept, so each new row supersedes the
     * earlier ones.
     */
    private val replaceable = setOf("members", "notice", "site", "mutedList", "muteAll", "readState")
    // 消息缓存库任务在单线程上顺序执行。
    private val worker = Executors.newSingleThreadExecutor()
    private class Database(c: Context) : SQLiteOpenHelper(c, "messages.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT keeps seq from being reused after deletes, so cursors handed to
            // readers only grow.
            db.execSQL("CREATE TABLE inbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "owner TEXT NOT NULL, body TEXT NOT NULL, kind TEXT NOT NULL DEFAULT '', " +
                "chars INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE INDEX inbox_owner ON inbox(owner,seq)")
            db.execSQL("CREATE INDEX inbox_kind ON inbox(owner,kind,seq)")
            db.execSQL("CREATE TABLE snapshots (owner TEXT PRIMARY KEY, " +
                "cursor INTEGER NOT NULL, body TEXT NOT NULL)")
            // Holds, per owner, the highest seq removed by trimming, so readers with an older
            // cursor can be told to reset.
            db.execSQL("CREATE TABLE retention (owner TEXT PRIMARY KEY, floor INTEGER NOT NULL)")
        }
        // Version 1 had only owner and body in inbox, so the migration backfills kind and chars,
        // prunes replaceable rows and applies the limits.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE inbox ADD COLUMN kind TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE inbox ADD COLUMN chars INTEGER NOT NULL DEFAULT 0")
                // The BLOB cast makes length() count UTF-8 bytes.
                db.execSQL("UPDATE inbox SET chars=length(CAST(body AS BLOB))")
                db.execSQL("CREATE INDEX inbox_kind ON inbox(owner,kind,seq)")
                db.execSQL("CREATE TABLE retention (owner TEXT PRIMARY KEY, floor INTEGER NOT NULL)")
                // Owners already holding at least MAX_EVENTS rows get their smallest seq as the
                // floor, so a reader starting below it is reset.
                db.execSQL("INSERT INTO retention SELECT owner,MIN(seq) FROM inbox " +
                    "GROUP BY owner HAVING COUNT(*)>=$MAX_EVENTS")
                // Only the first 512 characters are parsed; if "type" is not reached before the
                // cut, eventType fails on the truncated JSON and the kind stays "".
                db.rawQuery("SELECT seq,substr(body,1,512) FROM inbox", null).use { cur ->
                    while (cur.moveToNext()) db.execSQL("UPDATE inbox SET kind=? WHERE seq=?",
                        arrayOf(eventType(cur.getString(1)), cur.getLong(0)))
                }
                // seq is unique across owners, so keeping the per-owner MAX(seq) leaves exactly
                // one row per owner for each kind.
                for (type in replaceable) db.execSQL("DELETE FROM inbox WHERE kind=? AND seq NOT IN " +
                    "(SELECT MAX(seq) FROM inbox WHERE kind=? GROUP BY owner)", arrayOf(type, type))
                db.rawQuery("SELECT DISTINCT owner FROM inbox", null).use { cur ->
                    while (cur.moveToNext()) trim(db, cur.getString(0))
                }
            }
        }
    }
    private var helper: Database? = null

    /**
     * Streams the top-level object and returns the first "type" value, or "" when the text is not
     * an object, the key is missing or the value cannot be read as a string.
     */
    private fun eventType(text: String): String = try {
        JsonReader(StringReader(text)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "type") return reader.nextString()
                reader.skipValue()
            }
            ""
        }
    } catch (_: Exception) { "" }

    /**
     * Runs inside the caller's transaction. When the owner is over either limit, it walks rows
     * oldest first until both fit. For example, 5003 small rows stop after three, floor becomes
     * the third seq and seq<=floor is deleted.
     */
    private fun trim(database: SQLiteDatabase, key: String) {
        var rows: Long
        var chars: Long
        database.rawQuery("SELECT COUNT(*),COALESCE(SUM(chars),0) FROM inbox WHERE owner=?",
            arrayOf(key)).use { cur ->
            if (cur.moveToFirst()) {
                rows = cur.getLong(0)
                chars = cur.getLong(1)
            } else {
                rows = 0L
                chars = 0L
            }
        }
        if (rows <= MAX_EVENTS && chars <= INBOX_CHARS) return
        var floor = 0L
        database.rawQuery("SELECT seq,chars FROM inbox WHERE owner=? ORDER BY seq", arrayOf(key)).use { cur ->
            while ((rows > MAX_EVENTS || chars > INBOX_CHARS) && cur.moveToNext()) {
                floor = cur.getLong(0)
                rows--
                chars -= cur.getLong(1)
            }
        }
        // MAX keeps the recorded floor from moving backwards when a later trim removes less.
        database.execSQL("INSERT OR REPLACE INTO retention(owner,floor) VALUES(?,MAX(COALESCE" +
            "((SELECT floor FROM retention WHERE owner=?),0),?))", arrayOf(key, key, floor))
        database.delete("inbox", "owner=? AND seq<=?", arrayOf(key, floor.toString()))
    }

    /**
     * Reads a row's body in 65536-character substr chunks. substr counts characters rather than
     * UTF-16 units, so the offset advances by code points: a chunk holding one emoji has length 2
     * but moves the offset by 1. An empty chunk means the end of the text or no row.
     */
    private fun body(database: SQLiteDatabase, table: String, column: String, key: String): String {
        val body = StringBuilder()
        var offset = 1
        while (true) {
            val part = database.rawQuery(
                "SELECT substr(body,?,65536) FROM $table WHERE $column=?",
                arrayOf(offset.toString(), key)
            ).use { cur -> if (cur.moveToFirst()) cur.getString(0) else "" }
            if (part.isEmpty()) return body.toString()
            body.append(part)
            offset += part.codePointCount(0, part.length)
        }
    }

    /**
     * Hashes site, newline and token to 64 hex chars, so the same token on two sites maps to
     * separate rows.
     */
    private fun owner(c: Context, token: String): String =
        MessageDigest.getInstance("SHA-256").digest((Prefs.site(c) + "\n" + token).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The helper is created lazily without locking. It is reached only from the single worker
     * thread.
     */
    private fun db(c: Context): SQLiteDatabase =
        (helper ?: Database(c.applicationContext).also { helper = it }).writableDatabase

    // 仅保存已知类型的事件。
    fun append(c: Context, token: String, text: String, notifyPage: Boolean = true,
               complete: (Boolean) -> Unit = {}) {
        val kind = eventType(text)
        if (kind !in types) { complete(false); return }
        worker.execute {
            try {
                // token 已变更时不再写入。
                if (token != Prefs.token(c)) { complete(false); return@execute }
                val database = db(c)
                val key = owner(c, token)
                // The insert, the replaceable delete and the trim commit together or not at all.
                database.beginTransaction()
                try {
                    val id = database
                        .insertOrThrow("inbox", null, ContentValues().apply {
                            put("owner", key)
                            put("body", text)
                            put("kind", kind)
                            // Stores the UTF-16 length, which the page and trim budgets read back.
                            put("chars", text.length)
                        })
                    if (kind in replaceable) database.delete("inbox", "owner=? AND kind=? AND seq<?",
                        arrayOf(key, kind, id.toString()))
                    trim(database, key)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // The broadcast is sent only after endTransaction, so a page that reads on receipt
                // sees the new row.
                if (notifyPage && Prefs.foreground(c)) {
                    c.sendBroadcast(Intent(ACTION_MESSAGES).setPackage(c.packageName))
                }
                // complete runs on the worker thread, except the early rejection above, which runs
                // on the caller's thread.
                complete(true)
            } catch (e: Exception) {
                Log.w("KPCACHE", "消息保存失败", e)
                complete(false)
            }
        }
    }

    fun readAsync(c: Context, token: String, cursor: Long,
                  complete: (String) -> Unit) {
        // Queued behind earlier writes, so the result reflects every append submitted before it,
        // and the callback runs on the worker.
        worker.execute { complete(readStored(c, token, cursor)) }
    }

    fun read(c: Context, token: String, cursor: Long): String {
        return try {
            // Blocks for at most 500 ms and returns "" on timeout; the queued read is not
            // cancelled and still runs later.
            worker.submit(Callable { readStored(c, token, cursor) })[500, TimeUnit.MILLISECONDS]
        } catch (e: Exception) {
            Log.w("KPCACHE", "读取消息缓存失败", e)
            ""
        }
    }

    /**
     * Returns "" for an empty or stale token or on failure; otherwise a JSON object with cursor,
     * reset, more, snapshot and events.
     */
    private fun readStored(c: Context, token: String, cursor: Long): String {
        if (token.isEmpty() || token != Prefs.token(c)) return ""
        return try {
            val database = db(c)
            val key = owner(c, token)
            var floor = 0L
            var reset = false
            var baseline: String? = null
            database.rawQuery("SELECT cursor,length(body) FROM snapshots WHERE owner=?",
                arrayOf(key)
            ).use { cur ->
                if (cur.moveToFirst()) {
                    // The snapshot's cursor becomes the starting point when the caller passes 0.
                    floor = cur.getLong(0)
                    if (cursor == 0L) {
                        // 快照过大时不返回，改为要求页面重置。
                        if (cur.getLong(1) <= SNAPSHOT_CHARS) baseline = body(database, "snapshots",
                            "owner", key)
                        else reset = true
                    }
                }
            }
            // For example, cursor 0 with a snapshot at 120 returns events after 120; with no
            // snapshot it starts from 0.
            val startCursor = if (cursor > 0L) cursor else floor
            val events = StringBuilder()
            var more = false
            var eventCursor = startCursor
            // 每页最多 64 条，多取一条用于判断是否还有下一页。
            database.rawQuery("SELECT seq,chars FROM inbox WHERE owner=? AND seq>? " +
                "ORDER BY seq LIMIT 65", arrayOf(key, startCursor.toString())).use { cur ->
                var count = 0
                while (cur.moveToNext()) {
                    // A page ends at 64 events, or earlier when the next body would push the text
                    // past PAGE_CHARS; the 65th row only signals more.
                    if (count > 0 && (count >= 64 ||
                        events.length + cur.getLong(1) > PAGE_CHARS)) { more = true; break }
                    eventCursor = cur.getLong(0)
                    if (count > 0) events.append(',')
                    events.append(body(database, "inbox", "seq", eventCursor.toString()))
                    count++
                }
            }
            database.rawQuery("SELECT floor FROM retention WHERE owner=?", arrayOf(key)).use { cur ->
                if (cur.moveToFirst() && cur.getLong(0) > startCursor) {
                    eventCursor = maxOf(eventCursor, cur.getLong(0))
                    reset = true
                }
            }
            // A snapshot is only sent on a first read that is not also a reset.
            val snapshot = baseline?.takeIf { cursor == 0L && !reset }
            // Stored bodies are spliced in as raw JSON text, so only parsed events were ever
            // stored.
            StringBuilder("{\"cursor\":").append(eventCursor)
                .append(",\"reset\":").append(reset)
                .append(",\"more\":").append(more)
                .append(",\"snapshot\":").append(snapshot ?: "null")
                .append(",\"events\":[").append(events)
                .append("]}").toString()
        } catch (e: Exception) {
            Log.w("KPCACHE", "读取消息缓存失败", e)
            ""
        }
    }

    // 快照在消息库线程上异步校验并写入。
    fun save(c: Context, token: String, cursor: Long, snapshot: String) {
        worker.execute {
            try {
                if (token.isEmpty() || token != Prefs.token(c)) return@execute
                // 过大的快照不写入，保留旧快照，也不删除收件箱中的事件。
                if (snapshot.length > SNAPSHOT_CHARS) {
                    Log.w("KPCACHE", "快照超过缓存预算，保留上次有效快照")
                    return@execute
                }
                // Fails with an exception on text that is not a JSON object, so nothing is stored
                // and the failure is logged.
                JSONObject(snapshot)
                val database = db(c)
                val key = owner(c, token)
                database.beginTransaction()
                try {
                    // 已有游标更新的快照时不覆盖。
                    val existing = database.rawQuery(
                        "SELECT cursor FROM snapshots WHERE owner=?", arrayOf(key)
                    ).use { cur -> if (cur.moveToFirst()) cur.getLong(0) else 0L }
                    // A snapshot with an equal cursor replaces the stored one; an older one leaves
                    // the transaction uncommitted.
                    if (existing <= cursor) {
                        val stored = database.insertWithOnConflict("snapshots", null,
                            ContentValues().apply {
                                put("owner", key)
                                put("cursor", cursor)
                                put("body", snapshot)
                            }, SQLiteDatabase.CONFLICT_REPLACE)
                        check(stored != -1L)
                        // Events up to the snapshot's cursor are now covered by it, so they are
                        // deleted in the same transaction.
                        database.delete("inbox", "owner=? AND seq<=?", arrayOf(key, cursor.toString()))
                        database.setTransactionSuccessful()
                    }
                } finally {
                    database.endTransaction()
                }
            } catch (e: Exception) {
                Log.w("KPCACHE", "消息快照保存失败", e)
            }
        }
    }

    /**
     * Empties all three tables for every owner, with no token check, in one transaction.
     */
    fun clear(c: Context) {
        worker.execute {
            try {
                val database = db(c)
                database.beginTransaction()
                try {
                    database.delete("inbox", null, null)
                    database.delete("snapshots", null, null)
                    database.delete("retention", null, null)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            } catch (e: Exception) {
                Log.w("KPCACHE", "清理消息缓存失败", e)
            }
        }
    }
}
