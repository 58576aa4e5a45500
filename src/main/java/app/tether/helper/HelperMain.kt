package app.tether.helper

import android.media.AudioManager
import android.os.Build
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shell-side call-audio helper: a command-line tool and, with "serve", a
 * localhost server that the host drives over length-prefixed frames
 * (type byte, int32 length, payload; see [F]).
 */
object HelperMain {
    /**
     * Sent to the host in HELLO.
     */
    const val VERSION = 3

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            ShellEnv.init()
            when (args.firstOrNull() ?: "serve") {
                "serve" -> Server(args[1].toInt(), args[2]).serveForever()
                "probe" -> println(CallAudio.probe().toString(2))
                "selftest" -> println(CallAudio.selfTest().toString(2))
                "tone" -> tone(args[1], args[2].toInt())
                "record" -> record(args[1], args[2].toInt(), args[3])
                "net" -> {
                    if (args.size >= 3 && args[1] == "datasub") {
                        val sub = args[2]
                        println("data SIM $sub: ${Net.setDataSub(sub.toInt()) ?: "ok"}")
                    }
                    else if (args.size >= 4 && args[1] == "rat") {
                        val slot = args[2]
                        val mode = args[3]
                        println("slot $slot → $mode: ${Net.setRat(slot.toInt(), mode) ?: "ok"}")
                    }
                    else if (args.size >= 3) {
                        val what = args[1]; val on = args[2]
                        println("set $what $on: ${Net.set(what, on == "on") ?: "ok"}")
                    }
                    // Only after a change; a plain state query prints immediately.
                    if (args.size >= 3) Thread.sleep(2500)   // give the change time before reading the state back
                    println(Net.state())
                }
                "param" -> {
                    // Sets each key=value given, then prints what the audio HAL reports for the key.
                    for (kv in args.drop(1)) {
                        // Only a key=value argument sets anything; a bare key is just read back.
                        if (kv.contains('=')) ShellEnv.audioManager.setParameters(kv)
                        val k = kv.substringBefore('=')
                        println("$k -> '${ShellEnv.audioManager.getParameters(k)}'")
                    }
                }
                "mode" -> mode(args.getOrNull(1)?.toInt(), args.getOrNull(2)?.toLong() ?: 1000)
                "silence" -> {
                    println("silence mode: ${CallAudio.silence.name.lowercase()}")
                    if (args.size >= 2) println(CallAudio.localCallAudio(args[1] == "on", args.getOrNull(2) == "mic", JSONArray()))
                }
                else -> {
                    System.err.println("unknown command")
                    exitProcess(2)
                }
            }
            exitProcess(0)
        } catch (t: Throwable) {
            t.printStackTrace()
            exitProcess(1)
        }
    }

    /** Raises the calling thread to urgent-audio priority; a failure keeps the default priority. */
    internal fun audioPriority(name: String) {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (t: Throwable) {
            System.err.println("helper: $name thread keeps default priority: ${t.message}")
        }
    }

    /** Records [secs] seconds captured via [method] to [path] as raw PCM16 little-endian mono at 16 kHz. */
    private fun record(method: String, secs: Int, path: String) {
        val rate = 16000
        val c = CallAudio.openCapture(method, rate)
        // 16000 / 50 = 320 samples, one 20 ms frame. secs * 50 reads cover secs seconds.
        val buf = ShortArray(rate / 50)
        FileOutputStream(File(path)).use { out ->
            val bytes = ByteArray(buf.size * 2)
            repeat(secs * 50) {
                val n = c.read(buf)
                for (i in 0 until maxOf(0, n)) { bytes[i * 2] = buf[i].toByte(); bytes[i * 2 + 1] = (buf[i].toInt() shr 8).toByte() }
                // Only the samples actually read are written; a zero or negative count writes
                // nothing.
                if (n > 0) out.write(bytes, 0, n * 2)
            }
        }
        c.stop()
        println("recorded $secs s via $method to $path")
    }

    /** Prints the audio mode. With a [target], opens the intercept capture and inject, requests that mode, exercises
     *  both streams in it, prints every mode change for [holdMs] ms and then returns to the normal mode. */
    private fun mode(target: Int?, holdMs: Long) {
        val am = ShellEnv.audioManager
        println("mode ${MicPath.Mode.name(am.mode)}, call screening mode declared: ${CallAudio.screeningSupported()}, interceptable: ${CallAudio.isInterceptable()}")
        if (target == null) return
        // Both streams are opened before the mode request, so their behaviour in the new mode can
        // be observed.
        val cap = runCatching { CallAudio.openCapture("intercept", 16000) }.onFailure { println("capture intercept: ${CallAudio.describe(it)}") }.getOrNull()
        val inj = runCatching { CallAudio.openInject("intercept", 16000) }.onFailure { println("inject intercept: ${CallAudio.describe(it)}") }.getOrNull()
        val t0 = System.nanoTime()
        val ok = CallAudio.requestMode(target)
        println("setMode(${MicPath.Mode.name(target)}): ${if (ok) "in it" else "NOT in it (mode ${MicPath.Mode.name(am.mode)})"} after ${(System.nanoTime() - t0) / 1_000_000} ms")
        if (cap != null) {
            val b = ShortArray(320); var got = 0; var nz = 0
            repeat(10) { val n = cap.read(b); if (n > 0) { got += n; nz += CallAudio.nonZero(b, n) } }
            println("capture intercept in it: read $got, non-zero $nz")
        }
        if (inj != null) {
            repeat(10) { inj.write(ShortArray(320)) }
            println("inject intercept in it: routed ${inj.routedTo()}, played ${inj.playedFrames()}")
        }
        // Report each mode change while holding, not only the mode left at the end.
        var last = am.mode
        val until = System.currentTimeMillis() + holdMs
        while (System.currentTimeMillis() < until) {
            val m = am.mode
            if (m != last) { println("mode changed to ${MicPath.Mode.name(m)}"); last = m }
            Thread.sleep(50)
        }
        CallAudio.requestMode(AudioManager.MODE_NORMAL)
        // Gives the mode change a moment before the final mode is read.
        Thread.sleep(200)
        println("released: mode ${MicPath.Mode.name(am.mode)}")
        cap?.stop(); inj?.stop()
    }

    /** Plays an 800 Hz tone through [method] for [secs] seconds. */
    private fun tone(method: String, secs: Int) {
        val rate = 16000
        val inj = CallAudio.openInject(method, rate)
        println("routed to ${inj.routedTo()}")
        // The offset advances by one 320-sample frame per write, so the tone stays continuous
        // across frames.
        repeat(secs * 50) { inj.write(CallAudio.tone(800.0, rate, rate / 50, offset = it * rate / 50)) }
        inj.stop()
    }

    /** Counts the downlink frames read and their non-zero totals between two [take]s. */
    class DownMeter {
        private var frames = 0
        private var nonZero = 0

        /**
         * frames counts calls, one per frame read; n itself is not added.
         */
        @Synchronized fun add(n: Int, nz: Int) { frames++; nonZero += nz }

        /**
         * Returns the counts since the previous take and starts a new period from zero.
         */
        @Synchronized fun take(): Pair<Int, Int> {
            val pair = frames to nonZero
            frames = 0; nonZero = 0
            return pair
        }
    }

    // ---------------------------------------------------------------- server

    /** Frame types on the control socket. */
    object F {
        /**
         * These values are the wire protocol shared with the host; renumbering one breaks the
         * other side.
         */
        const val AUTH = 10; const val CHALLENGE = 12; const val DOWN = 4; const val HELLO = 1; const val INFO = 6
        const val LOCAL = 15; const val NET = 11; const val PROBE = 7; const val PROOF = 14; const val QUIT = 8; const val SELFTEST = 9; const val START = 2; const val STOP = 3; const val UP = 5
    }

    class Server(private val port: Int, private val token: String) {
        @Volatile private var current: Socket? = null
        @Volatile private lateinit var out: DataOutputStream
        @Volatile private var capture: Capture? = null
        @Volatile private var inject: Inject? = null
        @Volatile private var up = UplinkBuffer()
        @Volatile private var running = false
        private var threads = ArrayList<Thread>()
        private val stats = Stats()
        private val meter = InjectMeter()
        private val downMeter = DownMeter()
        @Volatile private var check: UplinkCheck? = null
        @Volatile private var checkGen = 0
        @Volatile private var guard: RedirectGuard? = null
        @Volatile private var rate = 16000
        @Volatile private var localMuted = false
        @Volatile private var redirectGen = 0
        @Volatile private var modeHeld = false
        @Volatile private var plan = LocalMutes.Plan.NONE
        private val planLock = Any()
        @Volatile private var mic = MicPath.Setting.AUTO
        @Volatile private var testLine = false
        @Volatile private var redirectMemory: Map<MicPath.Redirect, MicPath.Verdict> = emptyMap()
        @Volatile private var localNote = ""
        @Volatile private var localOk = true
        /** Keeps frames written from different threads from interleaving on the socket. */
        private val sendLock = Any()

        fun serveForever() {
            val server = ServerSocket()
            server.reuseAddress = true
            // Bound to loopback only, with a backlog of 8 pending connections.
            server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8)
            ShellEnv.log("listening on 127.0.0.1:$port")
            CallAudio.restoreLocalCallAudio()

            // At most four connections may be waiting for authentication. When all slots are taken the oldest
            // waiting connection is closed; if no slot frees up within 500 ms the new one is turned away.
            val slots = Semaphore(4)
            val connecting = ConcurrentLinkedDeque<Socket>()
            val deadlines = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "auth-deadline").apply { isDaemon = true } }
            while (true) {
                val s = server.accept()
                // All four slots are taken: the oldest connection still waiting for authentication
                // is closed to make room, then a slot is awaited for up to 500 ms.
                if (!slots.tryAcquire()) {
                    connecting.pollFirst()?.let { runCatching { it.close() } }
                    if (!slots.tryAcquire(500, TimeUnit.MILLISECONDS)) {
                        runCatching { s.close() }
                        continue
                    }
                }
                connecting.addLast(s)
                // The slot is released exactly once: on authentication, at the end of the session, or by the
                // deadline, which also closes a connection that has not authenticated within two seconds.
                val released = AtomicBoolean(false)
                val release = {
                    if (released.compareAndSet(false, true)) {
                        connecting.remove(s)
                        slots.release()
                    }
                }
                // Races with release() on the same flag, so exactly one of them frees the slot;
                // only the deadline path also closes the socket.
                deadlines.schedule({
                    if (released.compareAndSet(false, true)) {
                        connecting.remove(s)
                        slots.release()
                        runCatching { s.close() }
                    }
                }, 2, TimeUnit.SECONDS)
                Thread({
                    var quit = false
                    try {
                        s.tcpNoDelay = true
                        quit = session(s, release)
                    } catch (e: Exception) {
                        ShellEnv.log("session ended: $e")
                    } finally {
                        // The session that owns the audio tears it down when it ends.
                        synchronized(this@Server) {
                            // Only the session that still owns the audio tears it down, so an
                            // older session that was replaced and ends later leaves the newer
                            // session's streams running.
                            if (current === s) {
                                stop()
                                current = null
                            }
                        }
                        runCatching { s.close() }
                        release()
                    }
                    if (quit) exitProcess(0)
                }, "session").start()
            }
        }

        /** @return true only for an authenticated QUIT */
        private fun session(s: Socket, unclaim: () -> Unit): Boolean {
            val input = DataInputStream(s.getInputStream().buffered())
            val output = DataOutputStream(s.getOutputStream().buffered())

            // Authenticate first, under a short read timeout.
            s.soTimeout = 2000
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val proof = HelperAuth.helperVerify(input, output, token, nonce) ?: run {
                ShellEnv.log("bad proof")
                return false
            }
            // The auth slot is released as soon as the proof checks out, which also makes the
            // pending two-second deadline a no-op, so it never closes an authenticated socket.
            unclaim()
            HelperAuth.writeProof(output, proof)
            s.soTimeout = 0

            // The newest authenticated session replaces the current one and whatever audio it had open.
            synchronized(this) {
                // Closing the stale socket makes its read loop fail, and its session thread then
                // ends.
                current?.let { stale -> if (stale !== s) runCatching { stale.close() } }
                current = s
                stop()
            }
            // out is switched only after stop(), so any final stats from stop() go to the replaced
            // session's stream; info() swallows the failure if that socket is already closed.
            out = output
            send(F.HELLO, JSONObject()
                .put("pid", android.os.Process.myPid())
                .put("uid", android.os.Process.myUid())
                .put("sdk", Build.VERSION.SDK_INT)
                .put("version", VERSION)
                .put("apk", System.getProperty("java.class.path").orEmpty()).toString().toByteArray())

            while (true) {
                // End of stream or a timeout on the type byte ends the session quietly; a failure
                // inside a frame throws and is logged by the session thread.
                val type = try { input.readUnsignedByte() } catch (e: Exception) { return false }
                val len = input.readInt()
                // Frames are capped at 1 MiB (1 shl 20 = 1048576 bytes); a negative or larger
                // length ends the session instead of allocating.
                if (len < 0 || len > 1 shl 20) return false
                val payload = ByteArray(len).also { input.readFully(it) }
                when (type) {
                    F.START -> start(JSONObject(String(payload)))
                    F.STOP -> stop()
                    F.UP -> {
                        // Timestamped on arrival.
                        val samples = ShortArray(len / 2)
                        // Little-endian PCM16: the low byte is masked with 0xff so it does not
                        // sign-extend, and the high byte carries the sign. For example, bytes FE
                        // FF decode to -2. An odd trailing byte is ignored.
                        for (i in samples.indices) samples[i] = ((payload[i * 2].toInt() and 0xff) or (payload[i * 2 + 1].toInt() shl 8)).toShort()
                        // Each block is stamped with its arrival time and the inject backlog at
                        // that moment.
                        up.push(samples, System.nanoTime(), inject?.pendingFrames() ?: 0)
                    }
                    // Any running call audio is stopped before probing.
                    F.PROBE -> { stop(); info(JSONObject().put("probe", CallAudio.probe())) }
                    F.SELFTEST -> { stop(); info(JSONObject().put("selftest", selfTest(runCatching { JSONObject(String(payload)) }.getOrDefault(JSONObject())))) }
                    F.NET -> runCatching { JSONObject(String(payload)) }.getOrDefault(JSONObject()).let { req ->
                        // Answered from its own thread so the read loop keeps going while the change is applied.
                        Thread({
                            val err = if (req.optString("what") == "dataSub") Net.setDataSub(req.optInt("sub", -1))
                                      else if (req.optString("what") == "rat") Net.setRat(req.optInt("slot", -1), req.optString("mode"))
                                      else if (req.has("what")) Net.set(req.optString("what"), req.optBoolean("on"))
                                      else null
                            if (req.has("what")) Thread.sleep(1500)   // give the change time before reading the state back
                            info(JSONObject().put("net", Net.state().also { if (err != null) it.put("err", err) }))
                        }, "net").start()
                    }
                    F.LOCAL -> setMicMute(runCatching { JSONObject(String(payload)) }.getOrDefault(JSONObject()))
                    F.QUIT -> return true
                    else -> {}
                }
            }
        }

        private fun send(type: Int, payload: ByteArray) {
            synchronized(sendLock) {
                out.writeByte(type)
                out.writeInt(payload.size)
                out.write(payload)
                out.flush()
            }
        }

        private fun info(o: JSONObject) = runCatching { send(F.INFO, o.toString().toByteArray()) }

        private fun start(cfg: JSONObject) {
            // stop() also reports the stats of the replaced call if one was running.
            stop()  // a second START replaces the first
            val rate = cfg.optInt("rate", 16000)
            this.rate = rate
            val errors = JSONArray()
            if (Build.VERSION.SDK_INT < 30) {
                errors.put("call audio is not available: it needs Android 11 or later")
            }
            val captureRequest = cfg.optString("capture", "auto")
            val capOrder = if (captureRequest == "auto") CallAudio.captureMethods else listOf(captureRequest)
            val injectRequest = cfg.optString("inject", "auto")
            val injOrder = if (injectRequest == "auto") CallAudio.injectMethods else listOf(injectRequest)
            val giveUp = System.currentTimeMillis() + cfg.optLong("waitMs", 4000L)
            // Tries each method in order and returns the first that opens. "intercept" is retried until the
            // deadline while the platform reports it unavailable in the current mode; other failures are
            // recorded in errors and the next method is tried.
            fun <T> open(order: List<String>, kind: String, make: (String) -> T): T? {
                // Inside the while, continue retries the same method and break moves on to the
                // next one. A method that opens returns at once.
                for (m in order) while (true) {
                    try { return make(m) }
                    catch (t: Throwable) {
                        val msg = CallAudio.describe(t)
                        // Only this specific intercept failure is retried, every 30 ms until
                        // waitMs runs out; all other failures are recorded.
                        if (m == "intercept" && msg.contains("not available in mode") && System.currentTimeMillis() < giveUp) { Thread.sleep(30); continue }
                        errors.put("$kind:$m $msg"); break
                    }
                }
                return null
            }

            capture = open(capOrder, "capture") { CallAudio.openCapture(it, rate) }
            val injectMs = cfg.optInt("injectMs", 40)
            inject = open(injOrder, "inject") { CallAudio.openInject(it, rate, injectMs) }
            // The buffer is replaced before running is set and before the UP thread starts,
            // because that thread keeps the instance it reads at startup.
            up = UplinkBuffer(rate / 50, rate)
            running = true
            // Set before the local call-audio change so that stop() always undoes it, even if the
            // change only partly succeeds.
            localMuted = true
            mic = MicPath.Setting.of(if (cfg.has("mic")) cfg.optString("mic") else null, cfg.optBoolean("micMute", false))
            redirectMemory = MicPath.memoryOf(cfg.optJSONObject("redirect"))
            testLine = cfg.optBoolean("testLine")
            plan = LocalMutes.plan(CallAudio.silence, mic == MicPath.Setting.MUTE && cfg.optBoolean("micMute", true),
                cfg.optBoolean("micCheck", true))
            val muted = CallAudio.localCallAudio(true, plan.vendorMic, errors)
            localNote = muted.note; localOk = muted.ok
            stats.reset(); meter.take()

            // DOWN thread: capture -> socket. A failed socket write ends it.
            capture?.let { cap ->
                val senderThread = Thread({ audioPriority("down")
                    val buf = ShortArray(rate / 50)
                    val raw = ByteArray(buf.size * 2)
                    var windowMin = Int.MAX_VALUE
                    var windowReads = 0
                    while (running) {
                        val n = cap.read(buf)
                        // Negative means the capture has ended; zero means nothing is ready yet,
                        // so wait 2 ms and retry.
                        if (n <= 0) { if (n < 0) break; Thread.sleep(2); continue }
                        downMeter.add(n, CallAudio.nonZero(buf, n))
                        stats.captureClock.mark(System.nanoTime(), cap.capturedFrames())
                        cap.backlogFrames().let { if (it >= 0) {
                            // Converts backlog frames to ms. For example, 480 frames at 16000 Hz
                            // is 30 ms.
                            stats.backlog(it * 1000 / rate)
                            windowMin = minOf(windowMin, it)
                            // After 50 reads, roughly one second of 20 ms frames, a backlog whose
                            // minimum stayed above one frame is drained down to half a frame. At
                            // 16 kHz, a minimum of 800 frames drains 640 and leaves about 160
                            // frames (10 ms).
                            if (++windowReads >= 50) {
                                // A backlog that stayed above one frame for the whole window is cut back to half a frame.
                                if (windowMin > rate / 50) stats.trim(windowMin - rate / 100, cap.drain(windowMin - rate / 100))
                                windowMin = Int.MAX_VALUE; windowReads = 0
                            }
                        } }
                        // Encodes each sample little-endian, low byte first. For example, 0x1234
                        // becomes the bytes 34 12.
                        for (i in 0 until n) { raw[i * 2] = buf[i].toByte(); raw[i * 2 + 1] = (buf[i].toInt() shr 8).toByte() }
                        // The payload is trimmed to the n samples actually read; a send failure
                        // means the host is gone, which ends the thread.
                        try { send(F.DOWN, raw.copyOf(n * 2)) } catch (e: Exception) { break }
                    }
                }, "down")
                senderThread.start(); threads.add(senderThread)
            }

            // Test line on the intercept path in communication mode: a voice_communication capture is held open
            // and read for as long as the call runs.
            val observeFarEnd = cfg.optBoolean("testLine") && inject?.name == "intercept" && ShellEnv.audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
            // Added to threads so that stop() joins it like the other workers.
            if (observeFarEnd) threads.add(Thread({
                val far = runCatching { CallAudio.openCapture("voice_communication", rate) }
                    .onFailure { ShellEnv.log("test line far end: ${CallAudio.describe(it)}") }.getOrNull() ?: return@Thread
                val b = ShortArray(rate / 50)
                while (running) { val n = far.read(b); if (n < 0) break; if (n == 0) Thread.sleep(2) }
                far.stop()
            }, "far-end").apply { start() })

            // UP thread: socket -> inject. A failed write ends it.
            inject?.let { inj ->
                val injectThread = Thread({ audioPriority("up")
                    val buf = up
                    var writes = 0
                    while (running) {
                        // A null or empty take just loops again, so the thread only ends on
                        // !running or a failed write.
                        val out = buf.take(100) ?: continue
                        if (out.isEmpty()) continue
                        try { inj.write(out) } catch (e: Exception) { break }
                        val rms = CallAudio.rms(out, out.size)
                        meter.add(rms)
                        // An RMS of 300 or more marks the injected frame as speech.
                        if (rms >= UplinkCheck.SPEECH_RMS) stats.speechFrames++
                        stats.injectClock.mark(System.nanoTime(), inj.playedFrames())
                        // The inject queue depth is sampled on every tenth write and converted to
                        // ms.
                        if (++writes % 10 == 0) inj.queuedFrames().let { if (it >= 0) stats.queued(it * 1000 / rate) }
                        // The underrun count after 50 writes is kept as a start-up figure. Only
                        // later counts are fed to the uplink buffer, so start-up underruns do not
                        // steer it.
                        if (writes == 50) stats.startUnderruns = inj.underruns()
                        if (writes >= 50) buf.noteUnderruns(inj.underruns())
                    }
                }, "up")
                injectThread.start(); threads.add(injectThread)
            }

            // The uplink check only runs when the plan mutes the mic, asks for a check, and there
            // is an inject stream.
            val checking = plan.micMuted && plan.check && inject != null
            if (checking) startCheck(rate)
            startRedirect(rate)
            info(JSONObject()
                .put("capture", capture?.name ?: JSONObject.NULL)
                .put("inject", inject?.name ?: JSONObject.NULL)
                .put("testLineFarEnd", observeFarEnd)
                .put("routed", inject?.routedTo() ?: JSONObject.NULL)
                .put("earpiece", muted.note)
                .put("silent", LocalMutes.silent(plan, muted.ok, guard?.state == RedirectGuard.State.ON))
                .put("mic", micJson())
                .put("silence", CallAudio.silence.name.lowercase())
                .put("telecomMicMute", plan.telecomMic)
                .put("errors", errors)
                .put("uplink", uplinkJson(if (checking || guard?.check != null) null else if (inject == null) "no uplink injection" else if (guard != null) "the redirect mode was checked on this phone before" else if (!plan.micMuted) "the phone's mic is not muted" else "checked on this phone before"))
                .put("buffers", JSONObject()
                    .put("captureFrames", capture?.bufferFrames() ?: 0)
                    .put("injectFrames", inject?.bufferFrames() ?: 0)
                    .put("injectLatencyMs", inject?.latencyMs() ?: -1)))
        }

        /** Mic setting, mic path and redirect state as reported to the host. */
        private fun micJson(): JSONObject {
            val g = guard
            val path = when {
                g?.state == RedirectGuard.State.ON -> "off"
                plan.micMuted -> "muted"
                else -> "open"
            }
            return JSONObject().put("setting", mic.wire).put("path", path).apply {
                if (g != null) {
                    put("mode", g.redirect.wire).put("state", g.state.wire)
                    put("reasserts", g.reasserts).put("note", g.note)
                    g.verdict?.let { put("verdict", it.wire) }
                } else {
                    put("note", when {
                        mic != MicPath.Setting.AUTO -> "setting ${mic.wire}"
                        Build.VERSION.SDK_INT < 33 -> "no redirect mode before Android 13"
                        inject?.name != "intercept" ->
                            "no redirect mode without the interception API (inject ${inject?.name ?: "none"})"
                        else -> "every redirect mode failed on this phone before"
                    })
                }
            }
        }

        /** Uplink safety state; [why] is the note used when the check itself has none. */
        private fun uplinkJson(why: String? = null): JSONObject {
            val g = guard
            // The standalone check takes precedence over the guard's check.
            val c = check ?: g?.check
            val safety = c?.state?.wire
                ?: when {
                    inject == null -> {
                        UplinkCheck.State.UNVERIFIED.wire
                    }
                    g != null -> {
                        (if (redirectMemory[g.redirect] ==
                            MicPath.Verdict.OK
                        ) {
                            UplinkCheck.State.OK
                        } else {
                            UplinkCheck.State.UNVERIFIED
                        }).wire
                    }
                    !plan.micMuted -> {
                        "off"
                    }
                    else -> {
                        UplinkCheck.State.OK.wire
                    }
                }
            return JSONObject()
                .put("state", safety)
                .put("for", (c?.mitigation ?: if (g != null) UplinkCheck.Mitigation.REDIRECT else UplinkCheck.Mitigation.MUTE).wire)
                .put("micMuted", plan.micMuted)
                .put("telecomMicMute", plan.telecomMic)
                .put("vendorMicMute", plan.vendorMic)
                .put("unmuted", c?.unmuted == true)
                .apply { (c?.note?.takeIf { it.isNotEmpty() } ?: why ?: "").let { put("note", it).put("local", localNote) } }
        }

        private fun reportUplink() = info(JSONObject()
            .put("uplink", uplinkJson())
            .put("mic", micJson()))

        /** Starts the redirect guard for the mode MicPath chooses, if any. Every second it feeds the guard the
         *  downlink meter, the audio mode and, while its check runs, a window of voice_uplink levels, then applies
         *  the guard's action and reports each change of state. */
        private fun startRedirect(rate: Int) {
            val callMode = CallAudio.audioMode()
            val r = MicPath.choose(Build.VERSION.SDK_INT, mic, callMode, inject?.name,
                CallAudio.screeningSupported(), redirectMemory) ?: return
            val g = RedirectGuard(r, !testLine, MicPath.wantSpeechCheck(redirectMemory[r]))
            guard = g
            // Bumping redirectGen (here, in setMicMute or in stop) ends any previous redirect
            // thread at its next check.
            val gen = ++redirectGen
            ShellEnv.log("redirect: ${r.wire} for a call in ${MicPath.Mode.name(callMode)} (remembered ${redirectMemory[r]?.wire ?: "nothing"})")
            val redirectThread = Thread({
                var cap: Capture? = null
                // The voice_uplink capture is only opened when the guard has a check to feed.
                if (g.check != null) {
                    cap = try {
                        CallAudio.openCapture("voice_uplink", rate)
                    } catch (t: Throwable) {
                        g.uplinkUnavailable("voice_uplink capture: ${CallAudio.describe(t)}")
                        null
                    }
                }
                val buf = ShortArray(rate / 50)
                var last = ""
                try {
                    meter.take()
                    downMeter.take()
                    // Runs once per second while this guard is current; a newer generation or stop
                    // ends it.
                    while (running && redirectGen == gen) {
                        var window: UplinkCheck.Window? = null
                        val c = cap
                        if (c != null && g.check?.done == false) {
                            var frames = 0
                            var sum = 0.0
                            while (frames < 50 && running && redirectGen == gen) {
                                val n = c.read(buf)
                                if (n < 0) {
                                    g.uplinkUnavailable("voice_uplink capture stopped ($n)")
                                    break
                                }
                                if (n == 0) { Thread.sleep(2); continue }
                                sum += CallAudio.rms(buf, n)
                                frames++
                            }
                            val (speech, speechRms) = meter.take()
                            // A window is only passed to the guard when it holds a full 50 frames;
                            // a stopped capture yields none.
                            if (frames >= 50) window = UplinkCheck.Window(speech, speechRms, sum / frames)
                        } else {
                            // No check to feed: the uplink capture is no longer needed, just wait out the second.
                            if (c != null) { c.stop(); cap = null }
                            // About one second spent in 100 ms steps, so a stop or reconfiguration
                            // is noticed within 100 ms.
                            repeat(10) { if (running && redirectGen == gen) Thread.sleep(100) }
                            meter.take()
                        }
                        if (!running) break
                        // Both exits reach the finally that stops the uplink capture.
                        if (redirectGen != gen) return@Thread
                        val (df, dnz) = downMeter.take()
                        when (g.second(RedirectGuard.Second(df, dnz, CallAudio.audioMode(), window))) {
                            RedirectGuard.Action.APPLY, RedirectGuard.Action.REASSERT -> {
                                val ok = CallAudio.requestMode(r.audioMode)
                                // The mode counts as held even when the request did not take
                                // effect, so that releaseMode() still asks for the normal mode
                                // afterwards.
                                modeHeld = true
                                ShellEnv.log("redirect: ${r.wire} ${if (ok) "on" else "asked, phone in ${MicPath.Mode.name(CallAudio.audioMode())}"} (reasserts ${g.reasserts})")
                            }
                            RedirectGuard.Action.REVERT -> releaseMode()
                            RedirectGuard.Action.NONE -> {}
                        }
                        // The host is only notified when something it sees changes, not every
                        // second.
                        val now = "${g.state}|${g.verdict}|${g.note}|${g.check?.state}|${g.reasserts}"
                        if (now != last) {
                            last = now
                            ShellEnv.log("redirect: ${g.state.wire} ${g.verdict?.wire ?: ""} ${g.note}")
                            reportUplink()
                        }
                    }
                } finally {
                    cap?.stop()
                }
            }, "redirect")
            redirectThread.start(); threads.add(redirectThread)
        }

        private fun releaseMode() {
            // Returns to the normal mode only when a redirect asked for another mode.
            if (!modeHeld) return
            modeHeld = false
            CallAudio.requestMode(AudioManager.MODE_NORMAL)
            ShellEnv.log("redirect: released, mode ${MicPath.Mode.name(CallAudio.audioMode())}")
        }

        /** Starts an uplink check: voice_uplink levels are compared with what was injected, one window per 50
         *  frames, and the local mic mute is undone when the check asks for it. */
        private fun startCheck(rate: Int) {
            val c = UplinkCheck()
            check = c
            // A newer checkGen (from setMicMute or stop) ends this thread at its next read.
            val gen = ++checkGen
            Thread({
                val cap = runCatching { CallAudio.openCapture("voice_uplink", rate) }
                    .onFailure { c.fail("voice_uplink capture: ${CallAudio.describe(it)}"); reportUplink() }
                    .getOrNull() ?: return@Thread
                try {
                    val b = ShortArray(rate / 50)
                    var seen = 0; var gainSum = 0.0
                    // Start the first window from a fresh meter.
                    meter.take()
                    while (running && checkGen == gen && !c.done) {
                        val n = cap.read(b)
                        if (n < 0) { c.fail("voice_uplink capture stopped ($n)"); return@Thread }
                        if (n == 0) { Thread.sleep(2); continue }
                        gainSum += CallAudio.rms(b, n)
                        // One window per 50 reads: the mean RMS of voice_uplink is set against the
                        // injected speech since the last window.
                        if (++seen >= 50) {
                            val (speech, speechRms) = meter.take()
                            val act = c.window(UplinkCheck.Window(speech, speechRms, gainSum / seen))
                            seen = 0; gainSum = 0.0
                            // Takes the same lock as setMicMute, so the unmute cannot interleave
                            // with a reconfiguration; the generation check drops it if one already
                            // happened.
                            if (act == UplinkCheck.Action.UNMUTE) synchronized(planLock) {
                                if (checkGen == gen) {      // skipped when the call was reconfigured meanwhile
                                    val errs = JSONArray()
                                    if (plan.vendorMic) CallAudio.vendorMicMute(false, errs)?.let { localNote = it }
                                    plan = LocalMutes.undone(plan)
                                    ShellEnv.log("uplink check: ${c.note}")
                                    reportUplink()
                                }
                            }
                            if (c.done) { ShellEnv.log("uplink check: ${c.state.wire} (${c.note})"); reportUplink() }
                        }
                    }
                } finally { cap.stop() }
            }, "uplink-check").apply { start(); threads.add(this) }
        }

        private fun setMicMute(req: JSONObject) {
            if (!running) return
            val next = MicPath.Setting.of(if (req.has("mic")) req.optString("mic") else null, req.optBoolean("micMute", false))
            val localMute = next == MicPath.Setting.MUTE && req.optBoolean("micMute", true)
            synchronized(planLock) {
                // Invalidates the running check and redirect threads and drops the redirect mode
                // before the new setting is applied.
                checkGen++; check = null; redirectGen++; releaseMode(); guard = null
                mic = next
                if (req.has("redirect")) redirectMemory = MicPath.memoryOf(req.optJSONObject("redirect"))
                val nextPlan = LocalMutes.plan(CallAudio.silence, localMute, req.optBoolean("micCheck", true))
                val errors = JSONArray()
                // The vendor mic mute is only toggled when the new plan differs from the current
                // one.
                if (nextPlan.vendorMic != plan.vendorMic) CallAudio.vendorMicMute(nextPlan.vendorMic, errors)?.let { localNote = it }
                plan = nextPlan
                if (plan.micMuted && plan.check && inject != null) startCheck(rate)
                startRedirect(rate)
            }
            reportUplink()
        }

        private fun selfTest(req: JSONObject): JSONObject {
            // Names outside injectMethods are dropped. With no list given, all inject methods are
            // tested.
            val methods = req.optJSONArray("methods")?.let { a -> (0 until a.length()).map { a.getString(it) }.filter { it in CallAudio.injectMethods } } ?: CallAudio.injectMethods
            val muteUplink = req.optBoolean("micMute", false)
            val errors = JSONArray()
            if (muteUplink) CallAudio.vendorMicMute(true, errors)
            // The vendor mic mute is undone even if the self-test throws.
            val r = try { CallAudio.selfTest(methods = methods, checkConnection = !muteUplink) } finally {
                if (muteUplink) CallAudio.vendorMicMute(false, errors)
            }
            // The redirect self-test, merged into the same report.
            if (!muteUplink && req.optBoolean("redirect", true)) {
                val redirect = runCatching { CallAudio.redirectSelfTest() }
                    .getOrElse { JSONObject().put("methods", JSONArray().put(JSONObject().put("name", "mic:redirect").put("ok", false).put("note", CallAudio.describe(it)))) }
                // The redirect results are appended to the main report's methods array.
                redirect.optJSONArray("methods")?.let { a -> for (i in 0 until a.length()) r.getJSONArray("methods").put(a[i]) }
                redirect.optJSONObject("redirect")?.takeIf { it.length() > 0 }?.let { r.put("redirect", it) }
                r.put("callMode", redirect.optString("callMode"))
            }
            return r.put("silence", CallAudio.silence.name.lowercase())
                .put("micByTelecom", !CallAudio.silence.vendorMicKeys)
                .put("micMuted", muteUplink)
                .apply { if (errors.length() > 0) put("errors", errors) }
        }

        private fun stop() {
            // The stats report is sent only while a call is running, so repeated stop() calls send
            // it once.
            if (running) info(JSONObject().put("stats", stats.json(rate, up)
                .put("injectUnderruns", inject?.underruns() ?: -1)
                .put("injectBufferFrames", inject?.bufferFrames() ?: -1)
                .put("uplink", uplinkJson()).put("mic", micJson())))
            // running is cleared before the joins so every worker loop can exit. Each join waits
            // at most 1.5 s.
            running = false; checkGen++; redirectGen++
            threads.forEach { it.join(1500) }; threads.clear()
            releaseMode()
            guard = null
            capture?.stop(); capture = null
            inject?.stop(); inject = null
            // Undo the local call-audio change made by start().
            if (localMuted) { localMuted = false; CallAudio.localCallAudio(false, false, JSONArray()) }
            plan = LocalMutes.Plan.NONE; check = null
        }

        /** Measures a stream's frame rate against System.nanoTime, from its 25th mark to its latest one. */
        class ClockRate {
            private var t0 = 0L
            private var f0 = 0L
            private var t1 = 0L
            private var f1 = 0L
            private var n = 0

            fun reset() { n = 0 }

            /** Call with the current nanoTime and the stream's frame counter; a negative frame count is ignored. The
             *  first 24 marks are skipped so the start of a stream does not skew the rate. */
            fun mark(nowNs: Long, frames: Long) {
                if (frames < 0) return
                n++
                when {
                    // The 25th mark is the baseline, and every later mark moves the end point.
                    n == 25 -> { t0 = nowNs; f0 = frames }
                    n > 25 -> { t1 = nowNs; f1 = frames }
                }
            }

            /** Frames per second to one decimal, or -1 until more than 75 marks have been taken. */
            fun hz(): Double =
                if (n > 75 && t1 > t0) Math.round((f1 - f0) * 1e10 / (t1 - t0)) / 10.0
                else -1.0
        }

        /**
         * The non-volatile counters are written by the worker threads and read by json() in
         * stop(), which runs after those threads have been joined.
         */
        private class Stats {
            @Volatile var speechFrames = 0
            var backlogSum = 0L; var backlogN = 0; var backlogMax = 0
            var queuedSum = 0L; var queuedN = 0; var queuedMax = 0
            @Volatile var capDropped = 0
            var trims = 0; var trimMisses = 0
            val captureClock = ClockRate(); val injectClock = ClockRate()
            @Volatile var startUnderruns = -1

            fun reset() {
                speechFrames = 0; backlogSum = 0; backlogN = 0; backlogMax = 0
                queuedSum = 0; queuedN = 0; queuedMax = 0
                capDropped = 0; trims = 0; trimMisses = 0
                captureClock.reset(); injectClock.reset(); startUnderruns = -1
            }
            fun trim(estimated: Int, dropped: Int) {
                trims++; capDropped += dropped
                // A trim counts as a miss when less than half the estimated backlog was actually
                // dropped.
                if (dropped * 2 < estimated) trimMisses++
            }
            fun backlog(ms: Int) { backlogSum += ms; backlogN++; backlogMax = maxOf(backlogMax, ms) }
            fun queued(ms: Int) { queuedSum += ms; queuedN++; queuedMax = maxOf(queuedMax, ms) }
            fun json(rate: Int, up: UplinkBuffer) = JSONObject()
                .put("captureBacklogMs", if (backlogN > 0) backlogSum / backlogN else -1L)
                .put("captureBacklogMaxMs", backlogMax)
                .put("injectQueuedMs", if (queuedN > 0) queuedSum / queuedN else -1L)
                .put("injectQueuedMaxMs", queuedMax)
                .put("captureDroppedMs", capDropped * 1000L / rate)
                .put("captureTrims", trims).put("captureTrimMisses", trimMisses)
                .put("uplinkFrames", up.arrived).put("uplinkDroppedFrames", up.overflowFrames)
                .put("uplinkSpeechFrames", speechFrames)
                .put("uplinkQuietCutMs", up.quietCut * 1000 / rate)
                .put("uplinkQuietAddedMs", up.inserted * 1000 / rate)
                .put("uplinkSpedUpMs", up.compressed * 1000 / rate)
                .put("uplinkSlowedMs", up.stretched * 1000 / rate)
                .put("uplinkAheadMs", up.levelAvg * 1000 / rate)
                .put("uplinkAheadMaxMs", up.levelMax * 1000 / rate)
                .put("uplinkTargetMs", up.target * 1000 / rate)
                .put("uplinkSinkExtraMs", up.sinkExtra * 1000 / rate)
                .put("captureClockHz", captureClock.hz())
                .put("injectClockHz", injectClock.hz())
                .put("injectUnderrunsFirstSecond", startUnderruns)
        }
    }
}
