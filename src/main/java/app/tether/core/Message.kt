/*
 * Carries one JSON message: parse reads UTF-8 bytes into type, body and optional id and re, and
 * toJson writes them back, leaving out an absent id or re.
 */
package app.tether.core

import org.json.JSONObject

/** A message: t = type; b = body (nested under "b"); id/re = request/reply pairing. */
class Message(val t: String, val b: JSONObject = JSONObject(), val id: Int? = null, val re: Int? = null) {
    companion object {
        fun parse(bytes: ByteArray): Message {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing or non-object "b" becomes an empty body, while a missing "t" makes
            // getString throw.
            return Message(
                t = o.getString("t"),
                b = o.optJSONObject("b") ?: JSONObject(),
                id = if (o.has("id")) o.getInt("id") else null,
                re = if (o.has("re")) o.getInt("re") else null,
            )
        }
    }

    fun toJson(): ByteArray {
        val o = JSONObject()
        o.put("t", t)
        id?.let { o.put("id", it) }
        re?.let { o.put("re", it) }
        o.put("b", b)
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    override fun toString(): String = "Message($t id=$id re=$re)"
}
