package app.tether.data

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.util.Log
import app.tether.core.CallEntry

/** The call log: read by id (entries newer than a given id, or the newest without one),
 *  deletable whole or in selection, and watched for change. */
class CallLogRepo(private val ctx: Context, private val subs: SimRepo) {
    private var observer: ContentObserver? = null

    /** Entries newer than `since` (oldest first), capped — or without a cursor the newest `cap`. */
    fun since(since: Long, cap: Int = 1000): List<CallEntry> {
        val out = mutableListOf<CallEntry>()
        val cols = arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_ID)
        // With a cursor, walk forward from it; without one, take the newest `cap` in one pass.
        val sel = if (since > 0) "${CallLog.Calls._ID} > ?" else null
        val args = if (since > 0) arrayOf(since.toString()) else null
        // With a cursor the order is ascending, so the cap keeps the entries nearest the cursor.
        // The caller can resume from the last id returned without skipping any. Without a cursor
        // it is descending, so the cap keeps the newest.
        val order = if (since > 0) "${CallLog.Calls._ID} ASC" else "${CallLog.Calls._ID} DESC"
        try {
            val qa = Bundle().apply {
                sel?.let { putString(ContentResolver.QUERY_ARG_SQL_SELECTION, it) }
                args?.let { putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, it) }
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order)
                // With cap 1000 and 2500 rows past the cursor, one call returns the first 1000.
                // The rest follow on later calls.
                putInt(ContentResolver.QUERY_ARG_LIMIT, cap)
            }
            ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, cols, qa, null)?.use { c ->
                while (c.moveToNext()) out += CallEntry(c.getLong(0), c.getString(1) ?: "", c.getString(2),
                    c.getLong(3), c.getInt(4), c.getInt(5), subs.subForAccountId(c.getString(6)))
            }
        } catch (_: SecurityException) { Log.w("Tether", "no call log permission") }
        // The query ran newest first only to make the cap keep the latest entries, so it is
        // reversed here. Callers get oldest first either way.
        return if (since > 0) out else out.reversed()
    }

    /** Delete call-log entries by id, in chunks of 200 — or, with no ids, the whole log.
     *  Returns the number deleted, or -1 when the delete is refused. */
    fun delete(ids: List<Long>?): Int = try {
        if (ids == null) {
            // Only null ids clear the whole log.
            ctx.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null)
        } else {
            var n = 0
            // Each IN list stays bounded. For example, 450 ids make three deletes of 200, 200 and
            // 50. An empty list makes no delete and returns 0, unlike null.
            for (chunk in ids.chunked(200)) {
                n += ctx.contentResolver.delete(CallLog.Calls.CONTENT_URI,
                    "${CallLog.Calls._ID} IN (${chunk.joinToString(",")})", null)
            }
            n
        }
    } catch (t: Throwable) { Log.w("Tether", "call log delete refused: ${t.message}"); -1 }

    /** Every call-log entry id, oldest first; empty when the log can't be read. */
    fun allIds(): List<Long> = try {
        ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls._ID),
            null, null, "${CallLog.Calls._ID} ASC")?.use { c ->
            val out = mutableListOf<Long>(); while (c.moveToNext()) out += c.getLong(0); out
        } ?: emptyList()
    } catch (_: Throwable) { emptyList() }

    /** Insert a test call-log entry (a missed call). Returns its id, or -1 when refused. */
    fun insertTest(num: String): Long = try {
        val v = ContentValues().apply {
            put(CallLog.Calls.NUMBER, num)
            put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
            put(CallLog.Calls.DATE, System.currentTimeMillis())
            put(CallLog.Calls.DURATION, 0)
            put(CallLog.Calls.NEW, 0)
        }
        // The new id is the numeric last path segment of the returned URI. It is -1 when the
        // insert returns null or the segment isn't a number.
        ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, v)?.lastPathSegment?.toLongOrNull() ?: -1L
    } catch (t: Throwable) { Log.w("Tether", "call log insert refused: ${t.message}"); -1L }

    /** Watch the call log for any change (a call landing, one being deleted).
     *  No-op without the read permission. */
    fun observe(onChange: () -> Unit) {
        if (observer != null) return
        // Callbacks run on the main thread.
        val o = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = onChange()
        }
        // The observer is stored before registering. A refused registration still makes later
        // calls no-ops.
        observer = o
        // Descendants are included, so changes reported on a single entry's URI also fire.
        try { ctx.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, o) }
        catch (_: SecurityException) {}
    }
}
