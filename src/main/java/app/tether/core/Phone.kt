package app.tether.core

import org.json.JSONObject

/** A phone entry with its [n], [type] and an optional [label]; [json] writes the label only when set. */
data class Phone(val n: String, val type: String, val label: String? = null) {
    /**
     * A null label leaves the key out rather than writing null.
     */
    fun json(): JSONObject = JSONObject().put("n", n).put("type", type).apply { label?.let { put("label", it) } }
}
