package app.tether.telecom

import android.os.Build
import android.telecom.Call

/** Resolve which live call a Bridge id targets.
 *  A known id maps directly. An id of an ended call maps to nothing; any other unknown id
 *  falls back to the only live call, if there is exactly one.
 */
fun <C> chooseCall(cid: String, calls: Map<String, C>, ended: Set<String>): C? {
    calls[cid]?.let { return it }
    // singleOrNull gives null for zero calls and for more than one, so the fallback never guesses
    // between calls.
    return if (cid in ended) null else calls.values.singleOrNull()
}

/** Call state, read from Details on API 31+ and from Call.getState() before. */
fun Call.stateCompat(): Int = if (Build.VERSION.SDK_INT >= 31) details.state else state
