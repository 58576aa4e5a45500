package app.tether.core

import org.json.JSONArray

/** Splits items into pages whose summed weight stays within `maxWeight`; an item heavier than `maxWeight` gets a page of its own. Always returns at least one page. */
fun <T> paginate(items: List<T>, maxWeight: Int, weight: (T) -> Int): List<List<T>> {
    val pages = mutableListOf<List<T>>()
    var cur = ArrayList<T>()
    var w = 0
    for (item in items) {
        val iw = weight(item)
        // A page is closed only when it is non-empty, so an oversized item still starts a fresh
        // page.
        if (cur.isNotEmpty() && w + iw > maxWeight) { pages.add(cur); cur = ArrayList(); w = 0 }
        cur.add(item); w += iw
    }
    // Empty input yields one empty page. Weights [30,30,50] with max 60 give [[30,30],[50]].
    if (pages.isEmpty() || cur.isNotEmpty()) pages.add(cur)
    return pages
}

/** Number-match key: Western, Arabic-Indic and Extended Arabic-Indic digits, LAST 9. */
fun numberKey(s: String): String {
    fun norm(ch: Char): Char = when (ch) {
        in '۰'..'۹' -> (ch.code - 0x06F0 + '0'.code).toChar()
        in '٠'..'٩' -> (ch.code - 0x0660 + '0'.code).toChar()
        else -> ch
    }
    // Non-digits are dropped; fewer than 9 digits are kept whole. "+1 555 123 4567" gives
    // "551234567".
    return s.map(::norm).filter { it in '0'..'9' }.joinToString("").takeLast(9)
}

/** Collapse IDs into inclusive [start, end] ranges (one entry when contiguous). */
fun idRanges(ids: List<Long>): JSONArray {
    val out = JSONArray()
    var start = -1L; var prev = -1L
    for (id in ids.sorted()) {
        // -1 marks that no range is open yet.
        if (start < 0) { start = id; prev = id; continue }
        if (id == prev) continue // dedupe
        if (id == prev + 1) { prev = id; continue }
        // A gap closes the current range: [3,4,4,5,9] gives [[3,5],[9,9]]; empty input gives [].
        out.put(JSONArray().put(start).put(prev)); start = id; prev = id
    }
    if (start >= 0) out.put(JSONArray().put(start).put(prev))
    return out
}
