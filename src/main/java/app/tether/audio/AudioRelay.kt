package app.tether.audio

import app.tether.PolTellApp
import app.tether.core.AudioFrame
import app.tether.core.Message
import app.tether.core.T
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.helper.UplinkCheck
import app.tether.link.Connection
import app.tether.link.Hub
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import java.util.concurrent.ConcurrentHashMap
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

    @Volatile private var codec: VoiceCodec? = null
    private var seq = 0
    @Volatile private var upSeq = -1
    /** When each recent downlink payload was sent, to time the ones the central echoes back. */
    private val sentAt = ConcurrentHashMap<Int, Long>()
    private val downSpacing = Spacing()
    private val upSpacing = Spacing()
    private val lock = Any()

    init {
        hub.helper.onDown = { pcm -> toCentral(pcm) }
        hub.helper.onInfo = { info -> LinkLog.add(CallAudioReport.pathLine(info, micSetting, memory())) }
        hub.helper.onUplink = { u -> uplink(u) }
        hub.helper.onMic = { m -> mic(m) }
        hub.helper.onChange = { hub.pushStatus() }
    }

    /** The user's stance on the phone's own mic during a relayed call. */
    var mic: MicPath.Setting
        get() = MicPath.Setting.of(app.prefs.getString(PREF_MIC, null), app.prefs.getBoolean(PREF_MIC_MUTE, false))
        set(v) { app.prefs.edit().putString(PREF_MIC, v.wire).apply(); local() }

    /** Whether the phone's mic is muted locally while the central speaks. */
    var micSetting: Boolean
        get() = app.prefs.getBoolean(PREF_MIC_MUTE, false)
        set(v) { app.prefs.edit().putBoolean(PREF_MIC_MUTE, v).apply(); local() }

    /** The self-test verdicts remembered per redirect mode. */
    fun redirectMemory(): Map<MicPath.Redirect, MicPath.Verdict> =
        MicPath.memoryOf(app.prefs.getString(PREF_REDIRECT, null)?.let { JSONObject(it) })

    /** Remember verdicts, the newest winning. */
    fun remember(verdicts: Map<MicPath.Redirect, MicPath.Verdict>) {
        if (verdicts.isEmpty()) return
        app.prefs.edit().putString(PREF_REDIRECT, MicPath.memoryJson(redirectMemory() + verdicts).toString()).apply()
    }

    /** What the uplink check found about muting the mic locally. */
    fun memory(): LocalMutes.Memory? = LocalMutes.Memory.of(app.prefs.getString(PREF_MUTE_MEMORY, null))

    /** The helper's state, with the mic path and uplink state it last reported. */
    fun helperStatus(): JSONObject = hub.helper.state().apply {
        hub.helper.lastMic?.optString("path")?.takeIf { it.isNotEmpty() }?.let { put("micPath", it) }
        hub.helper.lastUplink?.optString("state")?.takeIf { it.isNotEmpty() }?.let { put("uplink", it) }
    }

    /** The mic settings as the helper takes them. */
    private fun micMute() = LocalMutes.wantMicMute(micSetting, memory())

    private fun local() {
        if (running) hub.helper.local(mic.wire, micMute(), LocalMutes.wantCheck(memory()), MicPath.memoryJson(redirectMemory()))
    }

    private fun uplink(u: JSONObject) {
        if (u.optString("for") != UplinkCheck.Mitigation.MUTE.wire) return
        val found = when (u.optString("state")) {
            UplinkCheck.State.FIXED.wire -> LocalMutes.Memory.BREAKS_UPLINK
            UplinkCheck.State.OK.wire -> LocalMutes.Memory.OK
            else -> return
        }
        if (found != memory()) {
            app.prefs.edit().putString(PREF_MUTE_MEMORY, found.wire).apply()
            CallAudioReport.uplinkEvent(u, null)?.let(LinkLog::add)
        }
    }

    private fun mic(m: JSONObject) {
        val r = MicPath.Redirect.of(m.optString("mode")) ?: return
        val v = MicPath.Verdict.of(m.optString("verdict")) ?: return
        if (redirectMemory()[r] == v) return
        remember(mapOf(r to v))
        CallAudioReport.micEvent(m, null)?.let(LinkLog::add)
    }

    /** The codec both sides speak: Opus when the central decodes it, else PCMU. */
    fun codecFor(c: Connection): VoiceCodec = if ("opus" in c.codecs) OpusCodec() else PcmuCodec()

    /** Relay the call's audio over [c]: tell it the codec, and start the helper for it. */
    fun start(c: Connection) {
        synchronized(lock) {
            if (running && target === c) return
            if (running) stopLocked()
            val k = codecFor(c)
            codec = k; target = c; running = true
            seq = 0; upSeq = -1; sentAt.clear(); downSpacing.reset(); upSpacing.reset()
            c.send(Message(T.AUDIO_START, JSONObject().put("codec", k.name).put("rate", k.rate).put("ptime", 20)))
            LinkLog.add("call audio to ${c.name} (${k.name})")
        }
        Thread({
            hub.helper.ensureRunning()?.let { LinkLog.add("call audio: helper $it"); return@Thread }
            if (target !== c) return@Thread
            val testLine = CallRegistry.active().any { CallRegistry.isTestCall(app, CallRegistry.cidOf(it)) }
            val chosen = hub.lastSelftest?.optString("chosen")?.takeIf { it.isNotEmpty() && it != "–" } ?: "auto"
            hub.helper.start(HELPER_RATE, "auto", chosen, app.prefs.getInt("inject_ms", 40), testLine,
                mic.wire, micMute(), LocalMutes.wantCheck(memory()), MicPath.memoryJson(redirectMemory()))
        }, "audio-start").start()
    }

    /** Stop relaying: the central hears `audio.stop`, the helper stops. */
    fun stop() = synchronized(lock) { if (running) stopLocked() }

    private fun stopLocked() {
        val c = target
        running = false; target = null
        lastTiming = timing(c)
        c?.send(Message(T.AUDIO_STOP, JSONObject()))
        codec?.release(); codec = null
        hub.helper.stop()
        LinkLog.add("call audio stopped (${c?.name})")
    }

    /** The link went away: its audio stops with it. */
    fun linkDown(c: Connection) { if (target === c) stop() }

    /** Downlink PCM from the helper, encoded and sent to the central. */
    private fun toCentral(pcm: ShortArray) {
        val c = target ?: return
        val k = codec ?: return
        val t0 = System.nanoTime()
        val packets = k.encode(Resample.linear(pcm, HELPER_RATE, k.rate))
        encodeNanos += System.nanoTime() - t0
        downSpacing.mark(t0)
        for (p in packets) {
            val now = System.nanoTime()
            sentAt[p.contentHashCode()] = now
            if (sentAt.size > 200) sentAt.entries.removeIf { now - it.value > 2_000_000_000L }
            c.sendAudio(AudioFrame(k.id, seq++ and 0xffff, p).encoded())
            downFrames++
        }
    }

    /** An audio record from the central: lost frames concealed, decoded, written up to the helper. */
    fun fromCentral(c: Connection, payload: ByteArray) {
        if (!running || c !== target) return
        val k = codec ?: return
        val f = AudioFrame.parse(payload) ?: return
        if (f.codec != k.id) return
        val t0 = System.nanoTime()
        upSpacing.mark(t0)
        // A gap in the sequence is filled with the codec's concealment, a few frames at most.
        val lost = if (upSeq < 0) 0 else ((f.seq - upSeq - 1) and 0xffff).takeIf { it < 0x8000 } ?: 0
        repeat(minOf(lost, MAX_CONCEAL)) { k.conceal()?.let { up(it, k) } }
        upLost += lost
        upSeq = f.seq
        val pcm = k.decode(f.payload) ?: return
        up(pcm, k)
        decodeNanos += System.nanoTime() - t0
        upFrames++
        sentAt.remove(f.payload.contentHashCode())?.let { echoNanos += System.nanoTime() - it; echoCount++ }
    }

    private fun up(pcm: ShortArray, k: VoiceCodec) = hub.helper.up(Resample.linear(pcm, k.rate, HELPER_RATE))

    fun resetStats() {
        downFrames = 0; upFrames = 0; encodeNanos = 0; decodeNanos = 0
        echoNanos = 0; echoCount = 0; upLost = 0
    }

    private fun ms(nanos: Long, n: Long) = if (n > 0) Math.round(nanos / n / 1e4) / 100.0 else 0.0

    /** The relay's timing so far: codec work, the link's queue and the frame spacing. */
    private fun timing(c: Connection?) = JSONObject()
        .put("codec", codec?.name)
        .put("downFrames", downFrames).put("upFrames", upFrames).put("concealed", upLost)
        .put("encodeMs", ms(encodeNanos, downFrames)).put("decodeMs", ms(decodeNanos, upFrames))
        .put("echoMs", ms(echoNanos, echoCount.toLong()))
        .put("downJitterMs", downSpacing.jitterMs).put("downLongGaps", downSpacing.longGaps)
        .put("upJitterMs", upSpacing.jitterMs).put("upWorstGapMs", upSpacing.worstMs).put("upLongGaps", upSpacing.longGaps)
        .apply {
            c?.audioDelay?.let { q ->
                put("queue", JSONObject().put("sent", q.sent).put("late", q.late).put("overflow", q.overflow)
                    .put("avgMs", q.avgMs).put("maxMs", q.maxMs))
            }
        }

    /** The relay's counters for `audio.stats`. */
    fun stats(): JSONObject = (if (running) timing(target) else lastTiming?.let { JSONObject(it.toString()) } ?: timing(null))
        .put("running", running).put("helper", hub.helper.lastStats)

    companion object {
        const val PREF_MIC = "mic"
        const val PREF_MIC_MUTE = "mic_mute"
        const val PREF_REDIRECT = "redirect_memory"
        const val PREF_MUTE_MEMORY = "mute_memory"
        /** The helper's PCM rate, both ways. */
        const val HELPER_RATE = 16000
        private const val MAX_CONCEAL = 3
    }
}
