package app.tether.core

import org.json.JSONArray
import org.json.JSONObject

/** A contact; `photo` is optional and its wire field is omitted when null. */
data class Contact(val id: Long, val name: String, val phones: List<Phone>, val emails: List<String>, val photo: String?, val starred: Boolean) {
    /**
     * The photo key is added only when photo is non-null; the other keys are always written.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
        .put("phones", JSONArray(phones.map { it.json() })).put("emails", JSONArray(emails))
        .put("starred", starred).apply { photo?.let { put("photo", it) } }

    /** Approximate encoded weight: a fixed base plus the fields that scale (name, phones, emails, photo). */
    fun weight(): Int = name.length * 2 + 80 + phones.size * 40 + emails.sumOf { it.length + 4 } + (photo?.length ?: 0)
}
