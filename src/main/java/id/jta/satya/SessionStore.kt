/*
 * Keeps one device's exam session in a local SQLite database: a kv table holds the exam state, the
 * current session context as JSON and named counters; control_events queues hold events; and
 * uploads queues signed envelopes that are either pending or quarantined. adopt() installs a
 * context and may switch the state, and hold() moves ACTIVE to HELD while logging an event.
 * Callers read queued rows oldest first and delete each one by id once it has been handled. Every
 * instance method is @Synchronized, so read-then-write steps on one store do not interleave. The
 * companion's inspect() reads an existing file without going through the helper.
 */
package id.jta.satya

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONObject

/**
 * Schema version 2: onCreate builds the full version-2 tables directly, and onUpgrade brings
 * version-1 files to the same columns.
 */
class SessionStore(context: Context) :
    SQLiteOpenHelper(context, NAME, null, 2) {

    companion object {
        const val NAME = "satya-pilot.db"

        // Read-only peek at an existing database: reports the site it
        // answered to, and whether it holds exam state at all (KV context,
        // or rows in control_events / uploads). Writes nothing.
        fun inspect(context: Context): Pair<String?, Boolean> {
            val file = context.getDatabasePath(NAME)
            // With no database file, there is no bound site and no held state.
            if (!file.exists()) return null to false
            return SQLiteDatabase.openDatabase(
                file.path, null, SQLiteDatabase.OPEN_READONLY,
            ).use { db ->
                val site = db.rawQuery(
                    "SELECT value FROM kv WHERE name='site_id'", null,
                ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                // Addition binds before the comparison, so the three counts are summed before the
                // test; for example 0 + 1 + 0 = 1 > 0 gives true.
                val debt =
                    count(db, "SELECT COUNT(*) FROM kv WHERE name='context'") +
                        count(db, "SELECT COUNT(*) FROM control_events") +
                        count(db, "SELECT COUNT(*) FROM uploads") > 0
                site to debt
            }
        }

        /**
         * Relies on a COUNT query always returning exactly one row; the result of moveToFirst is
         * not checked.
         */
        private fun count(db: SQLiteDatabase, sql: String) =
            db.rawQuery(sql, null).use { c -> c.moveToFirst(); c.getLong(0) }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kv (name TEXT PRIMARY KEY,value TEXT NOT NULL)")
        // Seeds the state so a fresh database starts in PREFLIGHT.
        db.execSQL("INSERT INTO kv VALUES ('state','PREFLIGHT')")
        db.execSQL("CREATE TABLE control_events(id TEXT PRIMARY KEY,sessionid INTEGER NOT NULL,generation INTEGER NOT NULL,payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE uploads(id TEXT PRIMARY KEY,seq INTEGER NOT NULL,sessionid INTEGER NOT NULL,generation INTEGER NOT NULL,kind TEXT NOT NULL,payload TEXT NOT NULL,signature TEXT NOT NULL,path TEXT NOT NULL,bytes INTEGER NOT NULL,disposition TEXT NOT NULL DEFAULT 'pending',reason TEXT NOT NULL DEFAULT '',quarantined_at INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * Rows from version 1 take the column defaults: pending, an empty reason and quarantined_at 0.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE uploads ADD COLUMN disposition TEXT NOT NULL DEFAULT 'pending'")
            db.execSQL("ALTER TABLE uploads ADD COLUMN reason TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE uploads ADD COLUMN quarantined_at INTEGER NOT NULL DEFAULT 0")
        }
    }

    @Synchronized
    fun get(key: String) =
        readableDatabase.rawQuery(
            "SELECT value FROM kv WHERE name=?", arrayOf(key),
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    @Synchronized
    fun put(key: String, value: String) {
        writableDatabase.insertWithOnConflict(
            "kv", null,
            ContentValues().apply { put("name", key); put("value", value) },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    @Synchronized
    fun state() = ExamState.valueOf(get("state") ?: "PREFLIGHT")

    @Synchronized
    fun transition(s: ExamState) = put("state", s.name)

    @Synchronized
    fun context() = get("context")?.let(::JSONObject)

    @Synchronized
    fun adopt(c: JSONObject) {
        val old = context()
        if (old == null || old.optLong("session_id") != c.getLong("session_id")) {
            require(
                old == null ||
                    state() in setOf(ExamState.PREFLIGHT, ExamState.RELEASED) ||
                    c.getLong("generation") > old.getLong("generation"),
            )
            transition(ExamState.valueOf(c.getString("state")))
        }
        put("context", c.toString())
    }

    @Synchronized
    fun counter(scope: String): Long {
        // The read and the increment share one transaction, so a counter goes from absent to 1, or
        // from "7" to 8. toLong throws on a stored value that is not numeric.
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val value = (get(scope)?.toLong() ?: 0L) + 1
            put(scope, value.toString())
            db.setTransactionSuccessful()
            value
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun hold(reason: String, force: Boolean = false) {
        // Without a context nothing happens. && binds before ||, so an event is written only from
        // ACTIVE, or from HELD when force is set. The state change and the event row commit
        // together, and the transaction still commits when neither applies.
        val ctx = context() ?: return
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (state() == ExamState.ACTIVE || force && state() == ExamState.HELD) {
                transition(ExamState.HELD)
                // The row id doubles as the event id in the payload.
                val eventId = UUID.randomUUID().toString()
                db.execSQL(
                    "INSERT INTO control_events VALUES(?,?,?,?)",
                    arrayOf(
                        eventId,
                        ctx.getLong("session_id"),
                        ctx.getLong("generation"),
                        JSONObject().put("event_id", eventId)
                            .put("reason", reason).toString(),
                    ),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun pendingControl() =
        readableDatabase.rawQuery(
            "SELECT id,sessionid,generation,payload FROM control_events ORDER BY rowid LIMIT 10",
            null,
        ).use { c ->
            buildList {
                // Oldest first by rowid, at most 10 per call; the stored payload is parsed back
                // into a JSON body.
                while (c.moveToNext()) add(
                    JSONObject()
                        .put("id", c.getString(0))
                        .put("session_id", c.getLong(1))
                        .put("generation", c.getLong(2))
                        .put("body", JSONObject(c.getString(3))),
                )
            }
        }

    @Synchronized
    fun ackControl(id: String) {
        // Deleting an unknown id removes nothing.
        writableDatabase.delete("control_events", "id=?", arrayOf(id))
    }

    @Synchronized
    fun uploadCount() =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM uploads WHERE disposition='pending'", null,
        ).use { c -> c.moveToFirst(); c.getLong(0) }

    @Synchronized
    fun uploadPaths() =
        readableDatabase.rawQuery(
            "SELECT path FROM uploads WHERE path<>''", null,
        ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    // Sums every row, quarantined ones included, not only pending ones.
    @Synchronized
    fun queuedBytes() =
        readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(bytes),0) FROM uploads", null,
        ).use { c -> c.moveToFirst(); c.getLong(0) }

    @Synchronized
    fun queue(
        id: String, seq: Long, sid: Long, generation: Long, kind: String,
        envelope: JSONObject, path: String, bytes: Int,
    ) {
        // Both limits count rows of every disposition. The new total must be at most 20971520
        // bytes, so 20971000 queued plus 600 fails. There must also be fewer than 2000 rows. A
        // failed require throws before the insert.
        require(queuedBytes() + bytes <= 20971520L)
        val count = readableDatabase.rawQuery("SELECT COUNT(1) FROM uploads", null)
            .use { c -> c.moveToFirst(); c.getInt(0) }
        require(count < 2000)
        // The envelope must hold string payload and signature, or getString throws JSONException.
        // A duplicate id violates the primary key and execSQL throws. New rows take the default
        // disposition, pending.
        writableDatabase.execSQL("INSERT INTO uploads(id,seq,sessionid,generation,kind,payload,signature,path,bytes) VALUES(?,?,?,?,?,?,?,?,?)", arrayOf<Any>(id, seq, sid, generation, kind, envelope.getString("payload"), envelope.getString("signature"), path, bytes))
    }

    @Synchronized
    fun pendingUploads() =
        readableDatabase.rawQuery(
            "SELECT id,seq,sessionid,generation,kind,payload,signature,path,bytes FROM uploads WHERE disposition='pending' ORDER BY rowid LIMIT 4",
            null,
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(
                    JSONObject()
                        .put("id", c.getString(0))
                        .put("seq", c.getLong(1))
                        .put("session_id", c.getLong(2))
                        .put("generation", c.getLong(3))
                        .put("kind", c.getString(4))
                        .put(
                            "envelope",
                            JSONObject()
                                .put("payload", c.getString(5))
                                .put("signature", c.getString(6)),
                        )
                        .put("path", c.getString(7))
                        .put("bytes", c.getLong(8)),
                )
            }
        }

    // Takes the row off the send path; the reason is cut to 80 characters.
    @Synchronized
    fun quarantine(id: String, reason: String, at: Long) {
        // An unknown id updates nothing. A quarantined row still counts toward the byte and row
        // limits in queue() until ackUpload deletes it.
        writableDatabase.execSQL(
            "UPDATE uploads SET disposition='quarantined',reason=?,quarantined_at=? WHERE id=?",
            arrayOf(reason.take(80), at, id),
        )
    }

    @Synchronized
    fun quarantineCount() =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM uploads WHERE disposition='quarantined'", null,
        ).use { c -> c.moveToFirst(); c.getLong(0) }

    @Synchronized
    fun ackUpload(id: String) {
        // Deletes the row whatever its disposition, which is the only way quarantined rows leave
        // the table.
        writableDatabase.delete("uploads", "id=?", arrayOf(id))
    }
}
