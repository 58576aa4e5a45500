/*
 * Builds each main-screen snapshot from the app's link hub, keys, preferences, power manager and
 * audio helper, and carries out the screen's actions. state() only reads, except that it depends
 * on qrUntil: openPairing sets it to the pairing expiry and closePairing clears it, so a QR
 * countdown appears only after openPairing. setMic, startHelper and runSelftest each start a new
 * thread and return at once. connectTcpAdb does all its work, including helper start and refresh,
 * on the caller's thread.
 */
package app.tether.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import app.tether.PolTellApp
import app.tether.adb.Adb
import app.tether.adb.ConnectOrder
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.link.LinkService
import org.json.JSONObject

class MainViewModel(private val app: PolTellApp) {
    /**
     * Wall-clock millis until which the QR stays up; 0 keeps it hidden, since qrSecondsLeft
     * returns 0 whenever until <= now.
     */
    var qrUntil = 0L

    /**
     * The now parameter lets a caller fix the time; with qrUntil = now + 1500 the snapshot shows 2
     * QR seconds.
     */
    fun state(context: Context, missingPermissions: Boolean, now: Long = System.currentTimeMillis()): MainUiState {

        val conn = app.hub.conn
        val peripheral = LinkService.running?.peripheral
        // With no running LinkService the Bluetooth state is null, which never yields
        // BLUETOOTH_OFF, so the status falls through to connected, unpaired or waiting.
        val link = linkStatus(peripheral?.enabled, conn?.isUp == true, app.keys.isPaired())

        // Paired centrals, each marked by whether a live connection carries its key.
        val live = app.hub.targets()
        // Keys are compared with contentEquals because ByteArray equality is by identity.
        val devices = app.keys.centrals().map { central ->
            DeviceRow(central.name, central.key, live.any { it.peerKey.contentEquals(central.key) })
        }

        val legacy = app.prefs.getBoolean(Adb.PREF_LEGACY, false)
        val pm = context.getSystemService(PowerManager::class.java)
        // The ADB step needs both the secure-settings grant and the adb_paired flag, which only a
        // successful connectTcpAdb records.
        val setup = listOf(
            SetupStep(SetupStepId.PERMISSIONS, !missingPermissions),
            SetupStep(SetupStepId.DIALER, app.sims.isDialer()),
            SetupStep(SetupStepId.BATTERY, pm.isIgnoringBatteryOptimizations(context.packageName)),
            SetupStep(SetupStepId.ADB, Adb.hasSecureSettings(context) && app.prefs.getBoolean("adb_paired", false)),
            SetupStep(SetupStepId.ADB_TCP, legacy && Adb.hasSecureSettings(context)),
        )

        val level = app.hub.helper.audioLevel()
        val h = app.hub.audio.helperStatus()
        val running = h.optString("state") == "running"
        // The mic section is left out entirely when the helper reports its audio level as
        // "unavailable".
        val mic = if (level == "unavailable") null else micSection(h)
        val st = app.hub.lastSelftest
        val methods = st?.optJSONArray("methods")

        return MainUiState(
            link,
            conn?.takeIf { it.isUp }?.transport?.label,
            devices,
            if (qrVisible(qrUntil, now, app.keys.currentToken() != null)) qrSecondsLeft(qrUntil, now) else 0,
            setup,
            legacy,
            app.prefs.getInt(Adb.PREF_LEGACY_PORT, ConnectOrder.DEFAULT_LEGACY_PORT),
            level,
            running,
            helperDetail(running, h.optString("method", "auto"), h.optString("capture")),
            mic,
            if (st == null) null else run {
                (0 until (methods?.length() ?: 0)).map { i ->
                    val m = methods!!.getJSONObject(i)
                    // The index range is empty when methods is null, so the non-null assertion
                    // runs only with an array present; no selftest at all gives null, while no
                    // methods gives an empty string.
                    Triple(m.optString("name"), m.optBoolean("ok"), m.optString("note"))
                }.let(::selftestLines)
            },
            st?.optString("chosen", "–") ?: "–",
        )
    }

    private fun micSection(h: JSONObject): MicSection {
        val setting = app.hub.audio.mic
        val mem = app.hub.audio.redirectMemory()
        // A missing memory entry passes null (unknown), which micHint does not count as failing;
        // on SDK 34 with CALL_REDIRECT unusable and no screening entry, the hint is
        // AUTO_UNAVAILABLE.
        val hint = micHint(
            setting, Build.VERSION.SDK_INT,
            mem[MicPath.Redirect.CALL_REDIRECT]?.usable, mem[MicPath.Redirect.CALL_SCREENING]?.usable,
            app.hub.audio.memory() == LocalMutes.Memory.BREAKS_UPLINK,
        )
        // Path and uplink come from the helper status; mode comes from the helper's last mic
        // report, empty when there is none.
        return MicSection(
            setting, hint,
            nowPath = h.optString("micPath"),
            nowMode = app.hub.helper.lastMic?.optString("mode") ?: "",
            uplink = h.optString("uplink"),
        )
    }

    /** Opens pairing and returns the encoded code; the QR stays up until the pairing expires. */
    fun openPairing(): String {
        val token = app.keys.openPairing().encode()
        return token.also { qrUntil = app.keys.pairingExpiry }
    }

    fun closePairing() { qrUntil = 0L }

    fun unpair(key: ByteArray) {
        // The key is removed first, then every open connection carrying it is closed with reason
        // "unpaired".
        app.keys.removeCentral(key)
        app.hub.conns.filter { it.peerKey.contentEquals(key) }.forEach { it.close("unpaired") }
    }

    fun setMic(choice: MicPath.Setting) = Thread { app.hub.audio.mic = choice; app.hub.pushStatus() }.start()

    fun startHelper() = Thread { app.hub.helper.ensureRunning(); app.hub.refresh() }.start()

    fun runSelftest() = Thread { app.hub.selftest() }.start()

    fun turnOffTcpAdb() { app.prefs.edit().putBoolean(Adb.PREF_LEGACY, false).apply(); Adb.reset() }

    /**
     * Only records the flag; no connection is attempted here.
     */
    fun markTcpAdbOn() { app.prefs.edit().putBoolean(Adb.PREF_LEGACY, true).apply() }

    /** Returns whether the TCP adb connection came up. */
    fun connectTcpAdb(context: Context): Boolean {
        Adb.reset()
        // Any throwable from connecting counts as failure, leaving preferences untouched.
        val ok = try { Adb.get(context).ensureConnected() } catch (_: Throwable) { false }
        if (!ok) return false
        // A failed bootstrap does not stop the rest.
        runCatching { Adb.bootstrap(context) }
        // Set only after a successful connection.
        app.prefs.edit().putBoolean("adb_paired", true).apply()
        app.hub.helper.ensureRunning()
        app.hub.refresh()
        return true
    }

    companion object {
        /**
         * Keeps the input order; an empty array means every permission is granted.
         */
        fun missingPermissions(context: Context, perms: Array<String>): Array<String> =
            perms.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    }
}
