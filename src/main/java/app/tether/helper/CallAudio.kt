package app.tether.helper

import org.json.JSONArray
import org.json.JSONObject

/** The phone's call audio as the shell sees it: capture and inject methods, audio modes, local mutes and probes. */
object CallAudio {
    /** How this phone silences its own side of a call: by vendor mic keys, or through Telecom's mute. */
    enum class Silence(val vendorMicKeys: Boolean) { VENDOR(true), TELECOM(false) }

    /** The outcome of a local call-audio change. */
    data class Local(val ok: Boolean, val note: String)

    const val TODO_ISSUE = "The audio helper: CallAudio, RedirectGuard, ShellEnv, and its commands"

    val silence: Silence get() = TODO(TODO_ISSUE)
    val captureMethods: List<String> get() = TODO(TODO_ISSUE)
    val injectMethods: List<String> get() = TODO(TODO_ISSUE)

    fun probe(): JSONObject = TODO(TODO_ISSUE)
    fun selfTest(methods: List<String> = injectMethods, checkConnection: Boolean = true): JSONObject = TODO(TODO_ISSUE)
    fun redirectSelfTest(): JSONObject = TODO(TODO_ISSUE)
    fun openCapture(method: String, rate: Int): Capture = TODO(TODO_ISSUE)
    fun openInject(method: String, rate: Int, injectMs: Int = 40): Inject = TODO(TODO_ISSUE)
    fun localCallAudio(on: Boolean, vendorMic: Boolean, errors: JSONArray): Local = TODO(TODO_ISSUE)
    fun restoreLocalCallAudio(): Unit = TODO(TODO_ISSUE)
    fun vendorMicMute(on: Boolean, errors: JSONArray): String? = TODO(TODO_ISSUE)
    fun screeningSupported(): Boolean = TODO(TODO_ISSUE)
    fun isInterceptable(): Boolean = TODO(TODO_ISSUE)
    fun requestMode(mode: Int): Boolean = TODO(TODO_ISSUE)
    fun audioMode(): Int = TODO(TODO_ISSUE)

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
