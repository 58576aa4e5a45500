/*
 * Turns one call's current state into a JSON object.
 */
package app.tether.core

import org.json.JSONObject

data class CallInfo(
    val cid: String,
    val num: String,
    val name: String?,
    val state: String,
    val dir: String,
    val sub: Int?,
    val since: Long?,
    val cause: String?,
    val hold: Boolean,
) {
    fun json(): JSONObject =
        JSONObject().put("cid", cid).put("num", num).put("state", state).put("dir", dir).put("hold", hold)
            .apply {
                // Each nullable field is added only when it is non-null, so a missing name, sub,
                // since or cause key means there is no value.
                name?.let { put("name", it) }
                sub?.let { put("sub", it) }
                since?.let { put("since", it) }
                cause?.let { put("cause", it) }
            }
}
