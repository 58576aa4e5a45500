/*
 * Turns one call-log entry into a JSON object.
 */
package app.tether.core

import org.json.JSONObject

data class CallEntry(
    val id: Long,
    val num: String,
    val name: String?,
    val date: Long,
    val dur: Int,
    val type: Int,
    val sub: Int?,
) {
    fun json(): JSONObject =
        JSONObject().put("id", id).put("num", num).put("date", date).put("dur", dur).put("type", type)
            .apply {
                // When name or sub is null, its key is left out rather than written as null.
                name?.let { put("name", it) }
                sub?.let { put("sub", it) }
            }
}
