package app.tether.helper

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The phone's call audio as the shell sees it: capture and inject methods, audio modes, local mutes and probes. */
object CallAudio {
    /** How this phone silences its own side of a call: by vendor mic keys, or through Telecom's mute. */
    enum class Silence(val vendorMicKeys: Boolean) { VENDOR(true), TELECOM(false) }

    /** The outcome of a local call-audio change. */
    data class Local(val ok: Boolean, val note: String)

    /** The audio HAL's mic-mute key, where the phone's vendor has one. */
    private const val MIC_KEY = "mic_mute"
    /** Where the voice-call volume is kept while the earpiece is silenced, so a crash can undo it. */
    private val saved = File(System.getenv("TMPDIR") ?: "/data/local/tmp", "tether-local.json")

    private val am get() = ShellEnv.audioManager

    val silence: Silence get() =
        if (runCatching { am.getParameters(MIC_KEY) }.getOrNull()?.startsWith("$MIC_KEY=") == true) Silence.VENDOR else Silence.TELECOM

    /** Downlink capture, the interception API first where the SDK has it. */
    val captureMethods: List<String> get() =
        listOfNotNull("intercept".takeIf { Build.VERSION.SDK_INT >= 33 }, "voice_downlink", "voice_call")

    /** Uplink injection, likewise. */
    val injectMethods: List<String> get() =
        listOfNotNull("intercept".takeIf { Build.VERSION.SDK_INT >= 33 }, "telephony_tx", "voice_call")

    private val sources = mapOf(
        "voice_downlink" to MediaRecorder.AudioSource.VOICE_DOWNLINK,
        "voice_call" to MediaRecorder.AudioSource.VOICE_CALL,
        "voice_uplink" to MediaRecorder.AudioSource.VOICE_UPLINK,
        "voice_communication" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
    )

    private fun format(rate: Int, channel: Int) = AudioFormat.Builder().setSampleRate(rate)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(channel).build()

    /** The call modes in which the interception API serves a call. */
    private fun interceptMode(m: Int) = m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION ||
        m == AudioManager.MODE_CALL_SCREENING || m == AudioManager.MODE_CALL_REDIRECT || m == AudioManager.MODE_COMMUNICATION_REDIRECT

    private fun requireInterceptable() {
        val m = audioMode()
        if (!interceptMode(m)) throw IllegalStateException("call audio interception is not available in mode ${MicPath.Mode.name(m)}")
    }

    fun openCapture(method: String, rate: Int): Capture {
        val r: AudioRecord = if (method == "intercept") {
            requireInterceptable()
            am.javaClass.getMethod("getCallDownlinkExtractionAudioRecord", AudioFormat::class.java)
                .invoke(am, format(rate, AudioFormat.CHANNEL_IN_MONO)) as AudioRecord
        } else {
            val source = sources[method] ?: throw IllegalArgumentException("unknown capture method $method")
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate / 5))
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); throw IllegalStateException("$method capture not initialised") }
        r.startRecording()
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) { r.release(); throw IllegalStateException("$method capture did not start") }
        return object : Capture {
            override val name = method
            override fun read(buf: ShortArray) = r.read(buf, 0, buf.size)
            override fun bufferFrames() = r.bufferSizeInFrames
            override fun stop() { runCatching { r.stop() }; r.release() }
        }
    }

    fun openInject(method: String, rate: Int, injectMs: Int = 40): Inject {
        val bytes = maxOf(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
            rate * injectMs / 1000 * 2)
        val t: AudioTrack = when (method) {
            "intercept" -> {
                requireInterceptable()
                am.javaClass.getMethod("getCallUplinkInjectionAudioTrack", AudioFormat::class.java)
                    .invoke(am, format(rate, AudioFormat.CHANNEL_OUT_MONO)) as AudioTrack
            }
            "telephony_tx", "voice_call" -> AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(format(rate, AudioFormat.CHANNEL_OUT_MONO))
                .setBufferSizeInBytes(bytes).setTransferMode(AudioTrack.MODE_STREAM).build()
                .also { track ->
                    if (method == "telephony_tx") {
                        val tx = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type == AudioDeviceInfo.TYPE_TELEPHONY }
                            ?: run { track.release(); throw IllegalStateException("no telephony output on this phone") }
                        track.preferredDevice = tx
                    }
                }
            else -> throw IllegalArgumentException("unknown inject method $method")
        }
        if (t.state != AudioTrack.STATE_INITIALIZED) { t.release(); throw IllegalStateException("$method inject not initialised") }
        t.play()
        var written = 0L
        return object : Inject {
            override val name = method
            override fun write(buf: ShortArray, n: Int) {
                val w = t.write(buf, 0, n)
                if (w < 0) throw IllegalStateException("$method inject write failed ($w)")
                written += w
            }
            override fun pendingFrames() = (written - playedFrames()).coerceAtLeast(0).toInt()
            override fun bufferFrames() = t.bufferSizeInFrames
            override fun latencyMs() = t.bufferSizeInFrames * 1000 / rate
            override fun routedTo() = t.routedDevice?.let { "${deviceName(it.type)} ${it.productName}".trim() } ?: "default"
            override fun playedFrames() = t.playbackHeadPosition.toLong() and 0xffffffffL
            override fun underruns() = t.underrunCount
            override fun stop() { runCatching { t.stop() }; t.release() }
        }
    }

    private fun deviceName(type: Int) = when (type) {
        AudioDeviceInfo.TYPE_TELEPHONY -> "telephony"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        else -> "device$type"
    }

    fun audioMode(): Int = am.mode

    /** Ask for an audio mode and wait up to half a second for the phone to be in it. */
    fun requestMode(mode: Int): Boolean {
        am.mode = mode
        repeat(25) { if (am.mode == mode) return true; Thread.sleep(20) }
        return am.mode == mode
    }

    fun screeningSupported(): Boolean = runCatching { am.isCallScreeningModeSupported }.getOrDefault(false)

    fun isInterceptable(): Boolean =
        runCatching { am.javaClass.getMethod("isPstnCallAudioInterceptable").invoke(am) as Boolean }.getOrDefault(false)

    /** The vendor mic mute through the audio HAL's key; a note when it did not take, else null. */
    fun vendorMicMute(on: Boolean, errors: JSONArray): String? {
        if (!silence.vendorMicKeys) return null
        am.setParameters("$MIC_KEY=${if (on) "true" else "false"}")
        if (am.getParameters(MIC_KEY).trim().removeSuffix(";") == "$MIC_KEY=$on") return null
        return "vendor mic mute ${if (on) "on" else "off"} did not take".also { errors.put(it) }
    }

    /**
     * Silence the phone's own earpiece for a relayed call (the voice-call volume at its minimum,
     * remembered so that [restoreLocalCallAudio] can undo it), with the vendor mic mute if asked;
     * off restores both.
     */
    fun localCallAudio(on: Boolean, vendorMic: Boolean, errors: JSONArray): Local {
        val s = AudioManager.STREAM_VOICE_CALL
        return try {
            if (on) {
                val before = am.getStreamVolume(s)
                if (!saved.exists()) saved.writeText(JSONObject().put("volume", before).put("vendorMic", vendorMic).toString())
                val min = am.getStreamMinVolume(s)
                am.setStreamVolume(s, min, 0)
                if (vendorMic) vendorMicMute(true, errors)
                val now = am.getStreamVolume(s)
                Local(now == min, "voice call volume $before → $now")
            } else {
                val was = runCatching { JSONObject(saved.readText()) }.getOrNull()
                was?.let { am.setStreamVolume(s, it.optInt("volume", am.getStreamVolume(s)), 0) }
                if (was?.optBoolean("vendorMic") == true || vendorMic) vendorMicMute(false, errors)
                saved.delete()
                Local(true, "voice call volume back to ${am.getStreamVolume(s)}")
            }
        } catch (t: Throwable) {
            errors.put("earpiece: ${describe(t)}")
            Local(false, describe(t))
        }
    }

    /** Undo a local change that a helper which died mid-call left behind. */
    fun restoreLocalCallAudio() {
        if (saved.exists()) ShellEnv.log("restoring local call audio: ${localCallAudio(false, false, JSONArray()).note}")
    }

    /** What the phone offers for call audio. */
    fun probe(): JSONObject = JSONObject()
        .put("sdk", Build.VERSION.SDK_INT)
        .put("model", Build.MODEL)
        .put("mode", MicPath.Mode.name(audioMode()))
        .put("screening", screeningSupported())
        .put("interceptable", isInterceptable())
        .put("silence", silence.name.lowercase())
        .put("capture", JSONArray(captureMethods))
        .put("inject", JSONArray(injectMethods))
        .put("outputs", JSONArray(runCatching { am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { deviceName(it.type) } }.getOrDefault(emptyList())))
        .put("voiceVolume", JSONObject().put("min", am.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL))
            .put("max", am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)))

    private fun method(name: String, ok: Boolean, note: String) = JSONObject().put("name", name).put("ok", ok).put("note", note)

    /**
     * Which capture and inject methods work: each capture is read for a moment, each inject
     * plays a short tone (heard back on the uplink when [checkConnection]); the first inject that
     * works is the one chosen.
     */
    fun selfTest(methods: List<String> = injectMethods, checkConnection: Boolean = true): JSONObject {
        val rate = 16000
        val out = JSONArray()
        for (m in captureMethods) out.put(runCatching {
            val c = openCapture(m, rate)
            try {
                val b = ShortArray(rate / 50); var got = 0; var nz = 0
                repeat(10) { val n = c.read(b); if (n > 0) { got += n; nz += nonZero(b, n) } }
                method("capture:$m", got > 0, "read $got, non-zero $nz")
            } finally { c.stop() }
        }.getOrElse { method("capture:$m", false, describe(it)) })
        var chosen: String? = null
        for (m in methods) out.put(runCatching {
            val inj = openInject(m, rate)
            val up = if (checkConnection) runCatching { openCapture("voice_uplink", rate) }.getOrNull() else null
            try {
                var heard = 0.0
                val b = ShortArray(rate / 50)
                repeat(25) {
                    inj.write(tone(800.0, rate, rate / 50, it * rate / 50))
                    up?.let { u -> val n = u.read(b); if (n > 0) heard = maxOf(heard, rms(b, n)) }
                }
                // It opened and every write was taken.
                if (chosen == null) chosen = m
                method("inject:$m", true, "routed ${inj.routedTo()}, played ${inj.playedFrames()}" +
                    (up?.let { ", uplink ${if (heard >= UplinkCheck.ALIVE_RMS) "hears it" else "silent"}" } ?: ""))
            } finally { inj.stop(); up?.stop() }
        }.getOrElse { method("inject:$m", false, describe(it)) })
        return JSONObject().put("methods", out).put("chosen", chosen ?: "none").put("mode", MicPath.Mode.name(audioMode()))
    }

    /** One measurement for the redirect self-test: downlink alive, the injected tone heard, the mic floor. */
    private fun measure(cap: Capture?, up: Capture, inj: Inject, rate: Int): Triple<Boolean, Boolean, Double> {
        val b = ShortArray(rate / 50)
        var down = 0; var floor = Double.MAX_VALUE; var toneRms = 0.0
        repeat(25) { i ->
            cap?.let { val n = it.read(b); if (n > 0) down += nonZero(b, n) }
            val n = up.read(b); if (n > 0) floor = minOf(floor, rms(b, n))
            if (i % 2 == 0) inj.write(tone(800.0, rate, rate / 50)) else inj.write(ShortArray(rate / 50))
            val m = up.read(b); if (m > 0) toneRms = maxOf(toneRms, rms(b, m))
        }
        return Triple(down > 0, toneRms >= UplinkCheck.ALIVE_RMS && toneRms > floor * MicPath.ISOLATION,
            if (floor == Double.MAX_VALUE) 0.0 else floor)
    }

    /** Each redirect mode of the call's ladder, measured without and with it, judged by [MicPath.selftestVerdict]. */
    fun redirectSelfTest(): JSONObject {
        val mode = audioMode()
        val rate = 16000
        val ladder = MicPath.Redirect.ladder(mode, screeningSupported()).filter { Build.VERSION.SDK_INT >= it.minSdk }
        val out = JSONArray(); val verdicts = JSONObject()
        if (ladder.isEmpty()) out.put(method("mic:redirect", false, "no redirect mode for a call in ${MicPath.Mode.name(mode)}"))
        for (r in ladder) {
            val cap = runCatching { openCapture("intercept", rate) }.getOrNull()
            val up = openCapture("voice_uplink", rate)
            val inj = openInject("intercept", rate)
            try {
                val (down0, tone0, floor0) = measure(cap, up, inj, rate)
                val accepted = requestMode(r.audioMode)
                val (down1, tone1, floor1) = measure(cap, up, inj, rate)
                val (v, note) = MicPath.selftestVerdict(accepted, down0, down1, tone0, tone1, floor0, floor1)
                verdicts.put(r.wire, v.wire)
                out.put(method("mic:${r.wire}", v.usable, note))
            } finally {
                requestMode(mode)
                cap?.stop(); up.stop(); inj.stop()
            }
        }
        return JSONObject().put("methods", out).put("redirect", verdicts).put("callMode", MicPath.Mode.name(mode))
    }

    /** A failure in one line: the root cause's class and message. */
    fun describe(t: Throwable): String {
        var c = t
        while (c.cause != null && c.cause !== c) c = c.cause!!
        return c.javaClass.simpleName + (c.message?.let { ": $it" } ?: "")
    }

    /** How many of the first [n] samples are not zero. */
    fun nonZero(buf: ShortArray, n: Int): Int = (0 until n).count { buf[it].toInt() != 0 }

    /** Root mean square of the first [n] samples. */
    fun rms(buf: ShortArray, n: Int): Double {
        if (n <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
        return Math.sqrt(sum / n)
    }

    /** [n] samples of a sine at [freq] Hz, starting at sample [offset]. */
    fun tone(freq: Double, rate: Int, n: Int, offset: Int = 0): ShortArray =
        ShortArray(n) { (8000 * Math.sin(2 * Math.PI * freq * (offset + it) / rate)).toInt().toShort() }
}
