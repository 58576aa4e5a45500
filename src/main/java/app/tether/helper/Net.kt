package app.tether.helper

import android.content.Context
import android.os.Build
import android.os.IBinder
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** The radio switches behind the app's tiles, and the state it shows. */
object Net {

    private const val TETHERING_WIFI = 0
    private const val TETHERING_BLUETOOTH = 2

    /** Runs a command with stderr merged into stdout and returns the trimmed
     *  output, or an empty string when it could not be run. */
    private fun runShell(vararg cmd: String): String = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
        // readText has already waited for the output to close, so this timeout only bounds the
        // exit after that. Its result is ignored.
        p.waitFor(10, TimeUnit.SECONDS)
        out.trim()
    } catch (e: Throwable) {
        ""
    }

    /** Mobile data, the data SIM, hotspot, Bluetooth tethering, the tethered
     *  interfaces, VPN, airplane mode, which kinds of tethering the phone
     *  offers (`can`) and the network mode of each SIM slot (`rat`). */
    fun state(): JSONObject {
        val json = JSONObject()
        json.put("data", runShell("settings", "get", "global", "mobile_data") == "1")
        // A value that is not a number, such as "null", becomes -1.
        json.put("dataSub", runShell("settings", "get", "global", "multi_sim_data_call").toIntOrNull() ?: -1)

        // Interface lines of the tether state block, each with its state.
        val teth = runShell("dumpsys", "tethering")
        // With no "Tether state:" heading this is empty and nothing counts as tethered. drop(1)
        // skips the rest of the heading line, and only lines indented four spaces belong to the
        // block.
        val block = teth.substringAfter("Tether state:", "")
            .lineSequence().drop(1).takeWhile { it.startsWith("    ") }
            .filter { " - " in it && it.substringAfter(" - ").substringBefore(" ").contains("State") }
            .toList()
        fun tethered(vararg prefixes: String) = block.any { line ->
            val iface = line.trim().substringBefore(" ")
            prefixes.any { iface.startsWith(it) } && "TetheredState" in line
        }
        json.put("hotspot", tethered("swlan", "softap", "ap_br", "wlan"))
        val pan = runShell("dumpsys", "bluetooth_manager")
            .lineSequence()
            .firstOrNull { "mTetherOn" in it }
        // The Bluetooth manager's tether flag, or a tethered bt-pan interface.
        json.put("bt", (pan?.contains("true") == true) || tethered("bt-pan"))
        // Names of the interfaces that are tethered.
        json.put("tethered", JSONArray(block.filter { "TetheredState" in it }
            .map { it.trim().substringBefore(" ") }))
        // Any tunX interface counts as a VPN.
        json.put("vpn", File("/sys/class/net").list()?.any { it.matches(Regex("tun\\d+")) } == true)
        json.put("airplane", runShell("settings", "get", "global", "airplane_mode_on") == "1")
        json.put("can", JSONObject()
            .put("hotspot", can(teth, "tetherableWifiRegexs"))
            .put("bt", can(teth, "tetherableBluetoothRegexs")))

        // Network mode of each SIM slot that reports one.
        val rat = JSONArray()
        // Only slots 0 and 1 are asked. A slot with no readable mode is left out rather than sent
        // as null.
        for (slot in 0..1) ratOf(slot)?.let { rat.put(JSONObject().put("slot", slot).put("mode", it)) }
        json.put("rat", rat)
        return json
    }

    /** Whether the dump lists any interface pattern under [key]; true when
     *  the key is not in the dump. */
    private fun can(teth: String, key: String): Boolean {
        // A missing key counts as supported. A value of "[]" or an empty value counts as not
        // supported.
        val line = teth.lineSequence().firstOrNull { it.trim().startsWith("$key:") } ?: return true
        return line.substringAfter(":").trim().let { it != "[]" && it.isNotEmpty() }
    }

    /** Switches airplane mode. When turning it on, switches Bluetooth back on
     *  if it went off, then checks that the mode changed. */
    private fun airplane(on: Boolean): String? {
        runShell("cmd", "connectivity", "airplane-mode", if (on) "enable" else "disable")
        if (on) {
            for (attempt in 0 until 20) {
                Thread.sleep(250)
                // This polls up to 20 times, 250 ms apart (5 s), and re-enables Bluetooth once, at
                // the first reading of off. If it never reads off, nothing is done.
                if (runShell("settings", "get", "global", "bluetooth_on") == "0") {
                    runShell("svc", "bluetooth", "enable")
                    System.err.println("airplane: Bluetooth went off, switched back on")
                    break
                }
            }
        }
        val now = runShell("settings", "get", "global", "airplane_mode_on") == "1"
        return if (now == on) null else "airplane mode did not change"
    }

    // Network types by generation, and their bits in the allowed-types mask;
    // LTE is 0x1000, NR is 0x80000.
    private val ratBits = linkedMapOf(
        "2G" to listOf("GSM", "GPRS", "EDGE"),
        "3G" to listOf("UMTS", "HSDPA", "HSUPA", "HSPA", "HSPA+", "TD_SCDMA"),
        "4G" to listOf("LTE", "LTE_CA"),
        "5G" to listOf("NR"),
    )
    private val bit = mapOf("GSM" to (1 shl 15), "GPRS" to (1 shl 0), "EDGE" to (1 shl 1),
        "UMTS" to (1 shl 2), "HSDPA" to (1 shl 7), "HSUPA" to (1 shl 8), "HSPA" to (1 shl 9),
        "HSPA+" to (1 shl 14), "TD_SCDMA" to (1 shl 16), "LTE" to (1 shl 12),
        "LTE_CA" to (1 shl 18), "NR" to (1 shl 19))

    fun ratOf(slot: Int): String? {
        val out = runShell("cmd", "phone", "get-allowed-network-types-for-users", "-s", slot.toString())
        if (out.isBlank() || out.contains("rror")) return null
        // An answer that lists only NR or only 2G/3G names other than GSM is treated as unreadable
        // and gives null.
        if ("GSM" !in out && "LTE" !in out) return null    // no network type names in the answer
        // Splitting on '|', spaces and newlines keeps "HSPA+" and "LTE_CA" whole, so they match
        // the names in ratBits exactly.
        val names = out.split('|', ' ', '\n').map { it.trim() }.toSet()
        // Generations are checked newest first, so an answer naming both LTE and NR gives "5G".
        return ratBits.keys.reversed().firstOrNull { g -> ratBits[g]!!.any { names.contains(it) } }
    }

    /** Allows the network types of [mode] and every older generation on the
     *  SIM in [slot], passed to `cmd phone` as a binary mask, then reads the
     *  mode back. Returns null when it took, the reason when it did not. */
    fun setRat(slot: Int, mode: String): String? {
        // The generations are in order, so taking up to and including this
        // one allows it and every older one.
        val gens = ratBits.keys.toList()
        val idx = gens.indexOf(mode)
        if (idx < 0) return "unknown network mode $mode"
        // The bits of this generation and every older one are ORed by summing; no bit repeats, so
        // the sum equals the OR. For "2G": 32768 + 1 + 2 = 32771, sent as "1000000000000011".
        val mask = gens.take(idx + 1).flatMap { ratBits[it]!! }.sumOf { bit[it] ?: 0 }
        val out = runShell("cmd", "phone", "set-allowed-network-types-for-users", "-s", slot.toString(),
            mask.toString(2))
        if (out.contains("rror") || out.contains("ailed")) return out.take(120)
        // Read back what is allowed, so a mask that did not take is not
        // reported as done.
        return if (ratOf(slot) != mode) "the phone did not accept $mode" else null
    }

    /** Sets the subscription that carries mobile data, through the telephony
     *  subscription service. */
    fun setDataSub(sub: Int): String? = runCatching {
        val binder = Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java)
            .invoke(null, "isub")
        val isub = Class.forName("com.android.internal.telephony.ISub\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, binder)
        // A null from asInterface throws here, and runCatching turns it into the returned message.
        isub!!.javaClass.getMethod("setDefaultDataSubId", Int::class.javaPrimitiveType).invoke(isub, sub)
        null
    }.getOrElse { CallAudio.describe(it) }

    /** Flip one switch. Returns null when it took, the reason when it did
     *  not. */
    fun set(what: String, on: Boolean): String? = runCatching {
        when (what) {
            "airplane" -> airplane(on)
            "data" -> { runShell("svc", "data", if (on) "enable" else "disable"); null }
            "hotspot" -> tether(TETHERING_WIFI, on)
            "bt" -> tether(TETHERING_BLUETOOTH, on)
            else -> "unknown switch $what"
        }
    }.getOrElse { CallAudio.describe(it) }

    private fun tether(type: Int, on: Boolean): String? {
        // TetheringManager and its request builder are only used from Android 11 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "this switch needs Android 11 or later"
        val cls = Class.forName("android.net.TetheringManager")
        // The manager is built on the `tethering` service binder.
        val getService = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
        val tm = cls.getConstructor(Context::class.java, java.util.function.Supplier::class.java)
            .newInstance(ShellEnv.context, java.util.function.Supplier { getService.invoke(null, "tethering") as IBinder? })
            .also { Thread.sleep(300) }

        if (!on) {
            // Stopping is not confirmed; null only means the call did not throw.
            cls.getMethod("stopTethering", Int::class.javaPrimitiveType).invoke(tm, type)
            return null
        }

        // Starting takes a request and a callback; the callback's answer is
        // awaited.
        val cbClass = Class.forName("android.net.TetheringManager\$StartTetheringCallback")
        val builderClass = Class.forName("android.net.TetheringManager\$TetheringRequest\$Builder")
        val b = builderClass.getConstructor(Int::class.javaPrimitiveType).newInstance(type)
        // The method may not exist on every release. A failure is ignored and the request is built
        // without it.
        runCatching { builderClass.getMethod("setShouldShowEntitlementUi", Boolean::class.javaPrimitiveType).invoke(b, false) }
        val request = builderClass.getMethod("build").invoke(b)

        val latch = java.util.concurrent.CountDownLatch(1)
        var error: String? = null
        // The proxy is also asked toString, equals and hashCode. Returning null where hashCode
        // expects an int would throw, so those get fixed answers.
        val cb = java.lang.reflect.Proxy.newProxyInstance(
            cbClass.classLoader, arrayOf(cbClass)
        ) { _, m, args ->
            when (m.name) {
                "onTetheringStarted" -> latch.countDown()
                "onTetheringFailed" -> { error = "tethering error ${args?.getOrNull(0)}"; latch.countDown() }
                "toString" -> "TetherCallback"
                "equals" -> false
                "hashCode" -> 0
                else -> null
            }
        }
        cls.getMethod("startTethering", request.javaClass,
            java.util.concurrent.Executor::class.java, cbClass)
            .invoke(tm, request, java.util.concurrent.Executor { it.run() }, cb)
        // The callback's countDown happens before await returns, so error set in onTetheringFailed
        // is visible here. It stays null on success; a timeout after 15 s gives its own message.
        return if (latch.await(15, TimeUnit.SECONDS)) error else "no answer from the tethering service"
    }
}
