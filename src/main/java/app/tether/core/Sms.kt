package app.tether.core

import org.json.JSONObject

/** An SMS message and its JSON form; `sub` is omitted when null. */
data class Sms(
    val id: Long,
    val thread: Long,
    val addr: String,
    val body: String,
    val date: Long,
    val box: Int,
    val read: Boolean,
    val sub: Int?,
) {
    /**
     * A null sub is left out entirely rather than written as JSON null.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("thread", thread)
        .put("addr", addr).put("body", body).put("date", date).put("box", box)
        .put("read", read).also { if (sub != null) it.put("sub", sub) }
}
