package app.tether.audio

import app.tether.helper.LocalMutes
import org.json.JSONObject

/**
 * Human-readable lines on the call audio path, built from the helper's
 * call-info JSON. Every key is optional.
 */
object CallAudioReport {

    /**
     * Treats a missing key, JSON null, an empty value and the text "null" alike as absent, so
     * callers test one null.
     */
    private fun str(o: JSONObject, k: String): String? {
        val v = o.optString(k)
        return if (o.has(k) && !o.isNull(k) && v.isNotEmpty() && v != "null") v else null
    }

    /** The one-line path report of the helper's call-audio info. */
    fun pathLine(
        info: JSONObject,
        setting: Boolean,
        memory: LocalMutes.Memory?,
    ): String {
        val inject = str(info, "inject")
        val uplink = info.optJSONObject("uplink")
        val errors = info.optJSONArray("errors")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        }.orEmpty()
        // Errors prefixed "inject:" are reported next to the injection status and left out of the
        // general error list below.
        val injectErrors = errors.filter { it.startsWith("inject:") }
        return buildString {
            append("call audio path: capture ")
            append(str(info, "capture") ?: "NONE (the iPhone hears nothing)")
            if (inject != null)
                append(", uplink injection open via ").append(inject).append(" (routed ")
                    .append(str(info, "routed") ?: "?").append(')')
            else
                append(", uplink injection NOT open: the other side cannot hear the iPhone")
            // With injection open, its errors read as earlier failures. Without it, they are shown
            // in parentheses as the reason.
            if (inject != null && injectErrors.isNotEmpty())
                append(" after ").append(injectErrors.joinToString("; "))
            if (inject == null && injectErrors.isNotEmpty())
                append(" (").append(injectErrors.joinToString("; ")).append(')')
            append("; ").append(micLine(uplink, setting, memory, info.optJSONObject("mic")))
            str(info, "earpiece")?.let { append("; earpiece ").append(it) }
            // errors other than the injection ones already reported above
            val rest = errors - injectErrors.toSet()
            // List minus set drops every copy of an injection error. An empty remainder adds
            // nothing.
            if (rest.isNotEmpty()) append("; errors: ").append(rest.joinToString("; "))
        }
    }

    /**
     * One sentence on whether the iPhone's microphone reaches the call.
     * The mic policy status wins when it has a mode; the uplink reading is
     * the fallback.
     */
    fun micLine(
        uplink: JSONObject?,
        setting: Boolean,
        memory: LocalMutes.Memory?,
        mic: JSONObject? = null,
    ): String = when {
        // Branch order matters. A mic status with a mode wins, then the open or auto setting, then
        // the uplink reading.
        mic != null && str(mic, "mode") != null -> when (mic.optString("state")) {
            "on" -> "phone mic OFF: the call is in ${mic.optString("mode")}"
            "waiting" -> "phone mic open until ${mic.optString("mode")} is set (${mic.optString("note")})"
            else -> "phone mic open (${mic.optString("mode")} ${mic.optString("state")}: ${mic.optString("note")})"
        }
        mic != null && mic.optString("setting") == "open" -> "phone mic open (setting open)"
        // Auto counts as open only while the uplink does not report micMuted. A muted reading
        // falls through to the uplink branches.
        mic != null && mic.optString("setting") == "auto" && uplink?.optBoolean("micMuted") != true ->
            "phone mic open (${mic.optString("note")})"
        // Past this branch uplink is non-null.
        uplink == null -> "phone mic mute unknown (old helper)"
        uplink.optBoolean("micMuted") -> {
            val via = if (uplink.optBoolean("telecomMicMute")) "Android (Telecom)" else "the vendor key"
            "phone mic MUTED via $via" +
                if (uplink.optString("state") == "checking") ", uplink check running"
                else ", uplink checked before on this phone"
        }
        // The setting is checked before the memory, so with the setting off the memory is never
        // reported.
        !setting -> "phone mic not muted (setting off)"
        memory == LocalMutes.Memory.BREAKS_UPLINK ->
            "phone mic not muted (setting on, but on this phone the mute silenced the uplink)"
        uplink.optBoolean("unmuted") -> "phone mic mute undone by the uplink check"
        else -> "phone mic not muted"
    }

    /**
     * One log line for the uplink check, or null when nothing worth logging
     * changed. A mute newly undone while checking logs its note.
     */
    fun uplinkEvent(u: JSONObject, before: JSONObject?): String? {
        val state = u.optString("state")
        // Undone only on a change to true. A before without "unmuted" counts as not undone.
        val undone = u.optBoolean("unmuted") && before?.optBoolean("unmuted") != true
        // A newly undone mute while checking logs its note. Otherwise an unchanged state, any
        // other checking update and a first "off" stay silent.
        return if (undone && state == "checking")
            "call audio: ${u.optString("note")}"
        else if (state == before?.optString("state") && !undone)
            null
        else if (state == "checking")
            null
        else if (state == "off" && before == null)
            null
        else
            "call audio: uplink check $state${u.optString("note").takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""}"
    }

    /**
     * One log line for the call-mic policy, or null when its state and
     * verdict did not change. A positive reassert count is appended.
     */
    fun micEvent(m: JSONObject, before: JSONObject?): String? {
        val mode = str(m, "mode") ?: return null
        val state = m.optString("state")
        val verdict = str(m, "verdict")
        // Verdicts compare through str, so absent and empty count as equal.
        if (before != null && before.optString("state") == state &&
            str(before, "verdict") == verdict) return null
        // A first report that is still waiting is not logged.
        if (before == null && state == "waiting") return null
        val vTag = verdict?.let { " ($it)" } ?: ""
        val note = str(m, "note")?.let { ": $it" }.orEmpty()
        // optInt defaults to 0, so a missing or non-positive count adds nothing. 3 gives "; set
        // again 3 times".
        val counted = m.optInt("reasserts").takeIf { it > 0 }?.let { "; set again $it times" }.orEmpty()
        return "call audio: $mode $state$vTag$note$counted"
    }

    /**
     * One log line when the iPhone has sent at least 250 uplink frames and
     * none of them held speech, else null.
     */
    fun silentIphone(stats: JSONObject): String? {
        // The -1 defaults keep missing keys from matching: missing frames fail the 250 test, and
        // missing speech is not 0.
        val frames = stats.optInt("uplinkFrames", -1)
        val speech = stats.optInt("uplinkSpeechFrames", -1)
        return if (frames >= 250 && speech == 0)
            "call audio: the iPhone sent $frames frames without any speech: is its microphone " +
                "allowed for PolTell (iOS Settings › Privacy › Microphone) and the call not muted?"
        else null
    }
}
