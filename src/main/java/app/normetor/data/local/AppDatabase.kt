/*
 * Persists the player's local state in one SQLite database, with one helper instance per process
 * obtained through the companion's get. Playlists live in their own table with an autoincrement
 * id, and every other table keys its rows by that id as playlist_id, so deletePlaylist must clear
 * them all together. Sets such as favorites and hidden or locked categories are filtered by
 * playlist and content type and read through the shared idSet helper. Single-row state such as
 * resume positions, recents and sync state is written with replace-on-conflict, so saving again
 * overwrites the earlier row instead of adding one.
 */
package app.normetor.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.normetor.data.model.ContentType
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.model.ResumePosition

/**
 * Local SQLite persistence for playlists, favorites, resume positions,
 * recently watched, hidden/locked category state, sync state and the
 * maintenance log.
 *
 * Favorites, recents, hidden and locked categories are stored per playlist.
 */
class AppDatabase private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "tpsplayer.db", null, VERSION) {

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the second null
     * check inside synchronized stops two threads that both saw null from each building a helper.
     */
    companion object {
        private const val VERSION = 2

        /**
         * Volatile makes an instance assigned on one thread visible to the others' unlocked read.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** Lazily creates and returns the process-wide helper instance. */
        fun get(ctx: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The application context is kept so the process-wide helper does not hold on to a
                // shorter-lived Context passed by the caller.
                instance ?: AppDatabase(ctx.applicationContext).also { instance = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE playlists(
            id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type TEXT NOT NULL,
            url TEXT NOT NULL, username TEXT NOT NULL DEFAULT '', password TEXT NOT NULL DEFAULT '',
            epg_url TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, is_protected INTEGER NOT NULL DEFAULT 0)"""
        )
        // The composite primary key allows one row per playlist, type and item, which
        // toggleFavorite relies on when deleting by exactly those three columns.
        db.execSQL(
            """CREATE TABLE favorites(
            playlist_id INTEGER NOT NULL, type TEXT NOT NULL, content_id TEXT NOT NULL, added_at INTEGER NOT NULL,
            PRIMARY KEY(playlist_id, type, content_id))"""
        )
        db.execSQL(
            """CREATE TABLE resume(
            playlist_id INTEGER NOT NULL, content_key TEXT NOT NULL, position_ms INTEGER NOT NULL,
            duration_ms INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(playlist_id, content_key))"""
        )
        db.execSQL(
            """CREATE TABLE hidden_categories(
            playlist_id INTEGER NOT NULL, type TEXT NOT NULL, category_id TEXT NOT NULL,
            PRIMARY KEY(playlist_id, type, category_id))"""
        )
        db.execSQL(
            """CREATE TABLE locked_categories(
            playlist_id INTEGER NOT NULL, type TEXT NOT NULL, category_id TEXT NOT NULL,
            PRIMARY KEY(playlist_id, type, category_id))"""
        )
        // The same composite key lets touchRecent replace an existing row, so an item appears once
        // and only its watched_at changes.
        db.execSQL(
            """CREATE TABLE recent(
            playlist_id INTEGER NOT NULL, type TEXT NOT NULL, content_id TEXT NOT NULL, watched_at INTEGER NOT NULL,
            PRIMARY KEY(playlist_id, type, content_id))"""
        )
        createSyncTables(db)
    }

    /**
     * IF NOT EXISTS lets both onCreate and onUpgrade call this without failing when the tables are
     * already there.
     */
    private fun createSyncTables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS sync_state(
            playlist_id INTEGER PRIMARY KEY, last_attempt INTEGER NOT NULL DEFAULT 0, last_success INTEGER NOT NULL DEFAULT 0,
            failure_count INTEGER NOT NULL DEFAULT 0, last_error TEXT, last_result TEXT, items INTEGER NOT NULL DEFAULT 0,
            data_version INTEGER NOT NULL DEFAULT 0, remote_tag TEXT)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS maintenance_log(
            id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, started_at INTEGER NOT NULL, duration_ms INTEGER NOT NULL,
            success INTEGER NOT NULL, detail TEXT)"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only databases older than version 2 get the sync and maintenance tables here; a fresh
        // install already has them from onCreate.
        if (oldVersion < 2) createSyncTables(db)
    }

    // ---------------------------------------------------------------- sync

    data class SyncState(
        val playlistId: Long, val lastAttempt: Long, val lastSuccess: Long,
        val failureCount: Int, val lastError: String?, val lastResult: String?,
        val items: Int, val dataVersion: Long, val remoteTag: String?,
    )

    /**
     * Reads columns by position, so the indexes 1 to 8 follow the column order of the sync_state
     * CREATE statement.
     */
    fun syncState(playlistId: Long): SyncState =
        readableDatabase.query("sync_state", null, "playlist_id=?", arrayOf(playlistId.toString()), null, null, null)
            .use {
                /**
                 * A playlist with no stored row gets an all-zero state with null texts instead of
                 * null, so callers always receive a value.
                 */
                if (it.moveToFirst()) SyncState(
                    playlistId, it.getLong(1), it.getLong(2), it.getInt(3),
                    it.getString(4), it.getString(5), it.getInt(6), it.getLong(7), it.getString(8),
                ) else SyncState(playlistId, 0, 0, 0, null, null, 0, 0, null)
            }

    fun saveSyncState(s: SyncState) {
        // CONFLICT_REPLACE on the playlist_id primary key writes the whole row, so every field of
        // s overwrites what was stored.
        writableDatabase.insertWithOnConflict("sync_state", null, ContentValues().apply {
            put("playlist_id", s.playlistId); put("last_attempt", s.lastAttempt)
            put("last_success", s.lastSuccess); put("failure_count", s.failureCount)
            put("last_error", s.lastError); put("last_result", s.lastResult)
            put("items", s.items); put("data_version", s.dataVersion); put("remote_tag", s.remoteTag)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    data class MaintenanceEntry(
        val kind: String, val startedAt: Long, val durationMs: Long,
        val success: Boolean, val detail: String?,
    )

    fun logMaintenance(e: MaintenanceEntry) {
        val db = writableDatabase
        /**
         * After each insert the log is trimmed to the 50 highest ids; for example, inserting entry
         * 51 deletes the row with the lowest id.
         */
        db.insert("maintenance_log", null, ContentValues().apply {
            put("kind", e.kind); put("started_at", e.startedAt); put("duration_ms", e.durationMs)
            put("success", if (e.success) 1 else 0); put("detail", e.detail)
        })
        // keep the log bounded
        db.execSQL("DELETE FROM maintenance_log WHERE id NOT IN (SELECT id FROM maintenance_log ORDER BY id DESC LIMIT 50)")
    }

    /**
     * Newest entries first; the limit defaults to 20, below the 50 rows that logMaintenance keeps.
     */
    fun maintenanceLog(limit: Int = 20): List<MaintenanceEntry> =
        readableDatabase.query("maintenance_log", null, null, null, null, null, "id DESC", limit.toString())
            .use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map {
                    // Positions 1 to 5 follow the maintenance_log column order after id, and
                    // success is stored as 1 or 0.
                    MaintenanceEntry(it.getString(1), it.getLong(2), it.getLong(3), it.getInt(4) == 1, it.getString(5))
                }.toList()
            }

    // ----------------------------------------------------------- playlists

    fun insertPlaylist(p: Playlist): Long {
        // created_at is written only here, and updatePlaylist leaves it unchanged, so the
        // ascending sort in playlists() keeps insertion order.
        val cv = ContentValues().apply {
            put("name", p.name); put("type", p.type.name); put("url", p.url)
            put("username", p.username); put("password", p.password)
            put("epg_url", p.epgUrl); put("created_at", p.createdAt)
            put("is_protected", if (p.isProtected) 1 else 0)
        }
        // insertOrThrow raises SQLException on failure instead of returning -1; the returned row
        // id is the new playlist's id.
        return writableDatabase.insertOrThrow("playlists", null, cv)
    }

    fun updatePlaylist(p: Playlist): Int {
        val cv = ContentValues().apply {
            put("name", p.name); put("type", p.type.name); put("url", p.url)
            put("username", p.username); put("password", p.password)
            put("epg_url", p.epgUrl); put("is_protected", if (p.isProtected) 1 else 0)
        }
        // Returns the number of rows changed, 0 when no playlist has p.id.
        return writableDatabase.update("playlists", cv, "id=?", arrayOf(p.id.toString()))
    }

    fun deletePlaylist(id: Long) {
        val db = writableDatabase
        // All seven deletes run in one transaction, so a failure part-way through leaves the
        // playlist and its per-playlist rows intact.
        db.beginTransaction()
        try {
            val w = arrayOf(id.toString())
            db.delete("playlists", "id=?", w)
            db.delete("favorites", "playlist_id=?", w)
            db.delete("resume", "playlist_id=?", w)
            db.delete("hidden_categories", "playlist_id=?", w)
            db.delete("locked_categories", "playlist_id=?", w)
            db.delete("recent", "playlist_id=?", w)
            db.delete("sync_state", "playlist_id=?", w)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Oldest playlist first, ordered by created_at.
     */
    fun playlists(): List<Playlist> =
        readableDatabase.query("playlists", null, null, null, null, null, "created_at ASC")
            .use { c -> generateSequence { if (c.moveToNext()) c else null }.map { c.toPlaylist() }.toList() }

    fun playlist(id: Long): Playlist? =
        readableDatabase.query("playlists", null, "id=?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.toPlaylist() else null }

    /**
     * Columns are looked up by name, unlike the positional reads elsewhere. The type text is the
     * enum name written by insertPlaylist, and valueOf throws IllegalArgumentException if it
     * matches no PlaylistType.
     */
    private fun Cursor.toPlaylist() = Playlist(
        id = getLong(getColumnIndexOrThrow("id")),
        name = getString(getColumnIndexOrThrow("name")),
        type = PlaylistType.valueOf(getString(getColumnIndexOrThrow("type"))),
        url = getString(getColumnIndexOrThrow("url")),
        username = getString(getColumnIndexOrThrow("username")),
        password = getString(getColumnIndexOrThrow("password")),
        epgUrl = getString(getColumnIndexOrThrow("epg_url")),
        createdAt = getLong(getColumnIndexOrThrow("created_at")),
        isProtected = getInt(getColumnIndexOrThrow("is_protected")) == 1,
    )

    // ---------------------------------------------------------- favorites

    fun favorites(playlistId: Long, type: ContentType): Set<String> =
        idSet("favorites", playlistId, type, "content_id", "added_at DESC")

    /**
     * Loads the whole favorites set for the playlist and type, then checks membership in memory.
     */
    fun isFavorite(playlistId: Long, type: ContentType, id: String): Boolean =
        id in favorites(playlistId, type)

    /** Toggles favorite membership and returns the new state. */
    fun toggleFavorite(playlistId: Long, type: ContentType, id: String): Boolean {
        val db = writableDatabase
        val where = "playlist_id=? AND type=? AND content_id=?"
        val args = arrayOf(playlistId.toString(), type.name, id)
        // A delete count above zero means the item was a favorite and is now removed, so false is
        // returned; otherwise a fresh row with the current time is inserted and true is returned.
        return if (db.delete("favorites", where, args) > 0) false else {
            db.insert("favorites", null, ContentValues().apply {
                put("playlist_id", playlistId); put("type", type.name); put("content_id", id)
                put("added_at", System.currentTimeMillis())
            })
            true
        }
    }

    // ------------------------------------------------------------- resume

    fun saveResume(r: ResumePosition) {
        // Replaces any existing row for the same playlist and content key, so only the latest
        // position per item is kept.
        writableDatabase.insertWithOnConflict("resume", null, ContentValues().apply {
            put("playlist_id", r.playlistId); put("content_key", r.contentKey)
            put("position_ms", r.positionMs); put("duration_ms", r.durationMs)
            put("updated_at", r.updatedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Clears a resume entry. */
    fun clearResume(playlistId: Long, contentKey: String) {
        // Deleting a key that has no row simply removes nothing.
        writableDatabase.delete(
            "resume", "playlist_id=? AND content_key=?",
            arrayOf(playlistId.toString(), contentKey)
        )
    }

    /**
     * Positions 2, 3 and 4 are position_ms, duration_ms and updated_at in the resume column order.
     */
    fun resume(playlistId: Long, contentKey: String): ResumePosition? =
        readableDatabase
            .query(
                "resume", null, "playlist_id=? AND content_key=?",
                arrayOf(playlistId.toString(), contentKey), null, null, null
            )
            .use { c ->
                if (c.moveToFirst()) ResumePosition(
                    playlistId, contentKey,
                    c.getLong(2), c.getLong(3), c.getLong(4)
                ) else null
            }

    /** Up to 50 most recently updated resume entries for this playlist with the given content-key prefix. */
    fun resumes(playlistId: Long, prefix: String): List<ResumePosition> =
        readableDatabase
            .query(
                "resume", null, "playlist_id=? AND content_key LIKE ?",
                arrayOf(playlistId.toString(), "$prefix%"), null, null, "updated_at DESC", "50"
            )
            .use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map {
                    // The content key is read back from position 1 because rows differ in key
                    // under a shared prefix; for example, prefix "ab" matches keys "ab" and "abc".
                    ResumePosition(playlistId, it.getString(1), it.getLong(2), it.getLong(3), it.getLong(4))
                }.toList()
            }

    /** Wipes watching history (resume + recents) for this playlist. */
    fun clearHistory(playlistId: Long) {
        // The two deletes run as separate statements without a transaction.
        writableDatabase.delete("resume", "playlist_id=?", arrayOf(playlistId.toString()))
        writableDatabase.delete("recent", "playlist_id=?", arrayOf(playlistId.toString()))
    }

    // ------------------------------------------------------------- recent

    fun touchRecent(playlistId: Long, type: ContentType, id: String) {
        // On the composite key conflict the row is replaced with the current time, which moves the
        // item to the top of recents.
        writableDatabase.insertWithOnConflict("recent", null, ContentValues().apply {
            put("playlist_id", playlistId); put("type", type.name); put("content_id", id)
            put("watched_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Removes a single entry from the recently watched list. */
    fun removeRecent(playlistId: Long, type: ContentType, id: String) {
        // Removes the row for one item only; the other recents of the playlist and type stay.
        writableDatabase.delete(
            "recent", "playlist_id=? AND type=? AND content_id=?",
            arrayOf(playlistId.toString(), type.name, id)
        )
    }

    /**
     * Most recently watched first, at most limit ids, 30 by default.
     */
    fun recents(playlistId: Long, type: ContentType, limit: Int = 30): List<String> =
        readableDatabase
            .query(
                "recent", arrayOf("content_id"), "playlist_id=? AND type=?",
                arrayOf(playlistId.toString(), type.name), null, null,
                "watched_at DESC", limit.toString()
            )
            .use { c -> generateSequence { if (c.moveToNext()) c else null }.map { it.getString(0) }.toList() }

    // ------------------------------------------------- category visibility

    fun hiddenCategories(playlistId: Long, type: ContentType): Set<String> =
        idSet("hidden_categories", playlistId, type, "category_id", null)

    /**
     * Passing a null order leaves the row order to SQLite, unlike favorites, which are sorted
     * newest first.
     */
    fun lockedCategories(playlistId: Long, type: ContentType): Set<String> =
        idSet("locked_categories", playlistId, type, "category_id", null)

    /**
     * Replaces the whole hidden set for this playlist and type; an empty collection clears it.
     */
    fun setHiddenCategories(playlistId: Long, type: ContentType, ids: Collection<String>) =
        replaceSet("hidden_categories", playlistId, type, ids)

    fun setLockedCategories(playlistId: Long, type: ContentType, ids: Collection<String>) =
        replaceSet("locked_categories", playlistId, type, ids)

    /**
     * Delete-then-insert in one transaction means readers see either the old set or the full new
     * one.
     */
    private fun replaceSet(table: String, playlistId: Long, type: ContentType, ids: Collection<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Only rows of the given playlist and type are cleared; other types keep their
            // categories.
            db.delete(table, "playlist_id=? AND type=?", arrayOf(playlistId.toString(), type.name))
            // insert returns -1 instead of throwing on a primary key conflict, so a duplicate id
            // in ids ends up stored once.
            ids.forEach { id ->
                db.insert(table, null, ContentValues().apply {
                    put("playlist_id", playlistId); put("type", type.name); put("category_id", id)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * buildSet keeps the order rows arrive in, so an order such as "added_at DESC" carries over
     * into the set's iteration order.
     */
    private fun idSet(
        table: String, playlistId: Long, type: ContentType, column: String, order: String?
    ): Set<String> =
        readableDatabase
            .query(
                table, arrayOf(column), "playlist_id=? AND type=?",
                arrayOf(playlistId.toString(), type.name), null, null, order
            )
            .use { c ->
                buildSet { while (c.moveToNext()) add(c.getString(0)) }
            }
}
