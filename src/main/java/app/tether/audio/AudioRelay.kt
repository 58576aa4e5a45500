package app.tether.audio

import app.tether.PolTellApp
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.link.Connection
import app.tether.link.Hub
import org.json.JSONObject

/**
 * The app side of a call's audio: relays it between the link that carries
 * the call and the shell-side helper, and keeps the mic settings and what the
 * helper has learned about this phone's mic.
 */
class AudioRelay(private val app: PolTellApp, private val hub: Hub) {
    /** Whether call audio is being relayed now, and over which link. */
    @Volatile var running = false
        private set
    @Volatile var target: Connection? = null
        private set

    @Volatile var downFrames = 0L
    @Volatile var upFrames = 0L
    @Volatile var encodeNanos = 0L
    @Volatile var decodeNanos = 0L
    @Volatile var echoNanos = 0L
    @Volatile var echoCount = 0
    @Volatile var upLost = 0
    @Volatile var lastTiming: JSONObject? = null

    /** The user's stance on the phone's own mic during a relayed call. */
    var mic: MicPath.Setting
        get() = MicPath.Setting.of(app.prefs.getString(PREF_MIC, null), app.prefs.getBoolean(PREF_MIC_MUTE, false))
        set(v) { app.prefs.edit().putString(PREF_MIC, v.wire).apply() }

    /** Whether the phone's mic is muted locally while the central speaks. */
    var micSetting: Boolean
        get() = app.prefs.getBoolean(PREF_MIC_MUTE, false)
        set(v) { app.prefs.edit().putBoolean(PREF_MIC_MUTE, v).apply() }

    /** The self-test verdicts remembered per redirect mode. */
    fun redirectMemory(): Map<MicPath.Redirect, MicPath.Verdict> =
        MicPath.memoryOf(app.prefs.getString(PREF_REDIRECT, null)?.let { JSONObject(it) })

    /** What the uplink check found about muting the mic locally. */
    fun memory(): LocalMutes.Memory? = LocalMutes.Memory.of(app.prefs.getString(PREF_MUTE_MEMORY, null))

    /** The helper's state, with the mic path and uplink state it last reported. */
    fun helperStatus(): JSONObject = hub.helper.state().apply {
        hub.helper.lastMic?.optString("path")?.takeIf { it.isNotEmpty() }?.let { put("micPath", it) }
        hub.helper.lastUplink?.optString("state")?.takeIf { it.isNotEmpty() }?.let { put("uplink", it) }
    }

    fun resetStats() {
        downFrames = 0; upFrames = 0; encodeNanos = 0; decodeNanos = 0
        echoNanos = 0; echoCount = 0; upLost = 0
    }

    /** An audio record from the central. */
    fun fromCentral(c: Connection, payload: ByteArray): Unit =
        TODO("Calls and their audio: call control over the link, the app-side audio path, CallActivity")

    companion object {
        const val PREF_MIC = "mic"
        const val PREF_MIC_MUTE = "mic_mute"
        const val PREF_REDIRECT = "redirect_memory"
        const val PREF_MUTE_MEMORY = "mute_memory"
    }
}
