package app.tether.data

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.provider.BlockedNumberContract
import android.util.Log
import app.tether.core.numberKey
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Two lists the phone enforces for the desktop: numbers whose calls to block, and
 * conversations to treat as muted (whose new messages don't alert).
 *
 * Blocking goes to the SYSTEM block list when we can use it — BlockedNumberContract — so the
 * phone's own call and SMS blocking enforce it too. Tether's own list is always updated as well,
 * and when the system path is unavailable or refuses it is the only one (`setBlocked` reports
 * which). Muting has no system equivalent, so it is always Tether-private SharedPreferences.
 * Numbers are matched by trailing-digit key.
 */
class Lists(private val ctx: Context) {
    /**
     * One file holds both lists, under the keys "blocked" and "muted".
     */
    private val prefs = ctx.getSharedPreferences("lists", Context.MODE_PRIVATE)

    /** Whether the system block list is usable right now: this app can block numbers AND the
     *  BlockedNumbers table exists on this device. Both must hold; any failure reads as false so we
     *  fall back to the private list rather than crash. */
    fun systemAvailable(): Boolean = try {
        // A null cursor compares unequal to true, so a missing table reads as unavailable.
        BlockedNumberContract.canCurrentUserBlockNumbers(ctx) &&
            ctx.contentResolver.query(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ID), null, null, null)?.use { true } == true
    } catch (_: Throwable) { false }

    /** Blocked numbers as their original strings — the union of the system list and Tether's own,
     *  de-duplicated by digit-key (the system list wins on the representation). */
    fun blocked(): List<String> {
        val out = LinkedHashMap<String, String>() // key → number
        if (systemAvailable()) try {
            ctx.contentResolver.query(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0) ?: continue
                    if (n.isNotBlank()) out.putIfAbsent(numberKey(n), n)
                }
            }
        } catch (t: Throwable) { Log.w("Tether", "block list unreadable: ${t.message}") }
        // Own entries go in after system ones, so on a key clash putIfAbsent keeps the system
        // form.
        own().forEach { out.putIfAbsent(numberKey(it), it) }
        return out.values.toList()
    }

    fun isBlocked(number: String): Boolean {
        if (number.isBlank()) return false
        val k = numberKey(number)
        // The own list is checked first. A hit there needs no system lookup.
        if (own().any { numberKey(it) == k }) return true
        return try { systemAvailable() && BlockedNumberContract.isBlocked(ctx, number) } catch (_: Throwable) { false }
    }

    /** Block or unblock a number. Returns the storage used — "system" when the OS block list took
     *  it, "tether" when only our own list holds it. */
    fun setBlocked(number: String, on: Boolean): String {
        val key = numberKey(number)
        // A number with an empty key could never match, so neither list is touched.
        if (key.isEmpty()) return "error: empty number"
        var where = "tether"
        if (systemAvailable()) try {
            if (on) {
                // Checking first avoids a second system row for a number already blocked.
                if (!BlockedNumberContract.isBlocked(ctx, number)) {
                    val cv = ContentValues().apply { put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number) }
                    ctx.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, cv)
                }
            } else {
                // Unblocking deletes every system row whose key matches. Differently formatted
                // copies of the number all go.
                ctx.contentResolver.query(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                    arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                        BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER), null, null, null)?.use { c ->
                    while (c.moveToNext()) {
                        if (numberKey(c.getString(1) ?: "") == key)
                            ctx.contentResolver.delete(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                                "${BlockedNumberContract.BlockedNumbers.COLUMN_ID} = ?", arrayOf(c.getLong(0).toString()))
                    }
                }
            }
            where = "system"
        } catch (t: Throwable) {
            Log.w("Tether", "system block list refused (${t.message}); using Tether's own list")
        }
        // The own list is rewritten on every path. It ends with at most one entry per key, in the
        // latest form, or none after unblocking.
        val o = own().filter { numberKey(it) != key }.toMutableList()
        if (on) o += number
        prefs.edit().putString("blocked", JSONArray(o).toString()).apply()
        return where
    }

    private fun own(): List<String> = try {
        // Unparsable stored JSON reads as empty. The next write replaces it.
        val a = JSONArray(prefs.getString("blocked", "[]")); (0 until a.length()).map { a.getString(it) }
    } catch (_: Throwable) { emptyList() }

    fun muted(): List<Long> = try {
        val a = JSONArray(prefs.getString("muted", "[]")); (0 until a.length()).map { a.getLong(it) }
    } catch (_: Throwable) { emptyList() }

    fun isMuted(thread: Long): Boolean = thread in muted()

    fun setMuted(thread: Long, on: Boolean) {
        // Filtering before appending keeps one entry per thread. Muting twice doesn't duplicate
        // it.
        val cur = muted().filter { it != thread }.toMutableList()
        if (on) cur += thread
        prefs.edit().putString("muted", JSONArray(cur).toString()).apply()
    }

    /** The lists as JSON: both as arrays, plus whether blocking rides the system list. */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("blocked", JSONArray(blocked()))
        .put("muted", JSONArray(muted()))
        .put("system", systemAvailable())

    companion object { const val TAG = "Tether" }
}
