package app.tether.adb

import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import app.tether.PolTellApp
import app.tether.host.Adbd
import app.tether.host.Am
import app.tether.host.HostRunner
import app.tether.host.Hosts
import app.tether.ui.MainViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(HostRunner::class)
class AdbTest {
    private val app = RuntimeEnvironment.getApplication() as PolTellApp
    private lateinit var adbd: Adbd

    @Before fun up() {
        // A helper launch that an earlier test left running would reset this test's adb link.
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until && Thread.getAllStackTraces().values.any { st ->
                st.any { it.className == "app.tether.audio.HelperBridge" && it.methodName == "launch" } }) Thread.sleep(100)
        Hosts.install(app)
        Adb.reset()
        adbd = Adbd("246810").start()
        app.prefs.edit().putInt(Adb.PREF_LEGACY_PORT, adbd.tcpPort).apply()
    }

    @After fun down() {
        app.hub.helper.quit()
        adbd.stop()
        Adb.reset()
    }

    /** The code typed into the pairing notification's reply. */
    private fun reply(code: String) {
        val i = Intent(app, AdbPairingReceiver::class.java)
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(Adb.KEY_CODE).build()), i, Bundle().apply { putCharSequence(Adb.KEY_CODE, code) })
        AdbPairingReceiver().onReceive(app, i)
        Am.runStartedServices(app)
        Am.awaitAppWork()
    }

    private fun shown() = Am.notifications(app).last()

    @Test
    fun pairingByNotificationShowsEachResultAndBringsTheHelperUp() {
        assertTrue(Adb.enableWirelessDebugging(app))
        Adb.showPairingNotification(app)
        assertTrue(shown().startsWith("Wireless debugging pairing: Open Wireless debugging"))
        reply("12345")
        assertEquals("Wireless debugging pairing: The code has six digits. Try again.", shown())
        reply("111111")
        assertEquals("Wireless debugging pairing: Wrong or expired code. Try again with the code shown now.", shown())
        reply("246 810")
        assertEquals("Wireless debugging pairing: Paired: PolTell can now set itself up.", shown())
        assertTrue(app.hub.helper.connected)
        assertFalse(app.hub.helper.isStale())
        assertTrue(File("target/device/grants").readText().contains("app.tether android.permission.READ_SMS"))
    }

    @Test
    fun bootstrapByCodeAndShellCommands() {
        assertEquals("paired; grants: Added: app.tether; helper running", app.adbPairAndBootstrap("246810"))
        assertEquals("hi\n", app.adbShell("echo hi"))
        assertEquals("1\n", app.adbShell("svc data enable; settings get global mobile_data"))
        assertNotNull(app.hub.helper.hello)
        val out = Am.broadcast(app, mapOf("cmd" to "helper_cmd"))!!
        assertTrue(out, out.contains("app_process / app.tether.helper.\$M serve ${app.hub.helper.port}"))
        assertEquals("quit sent", Am.broadcast(app, mapOf("cmd" to "helper_quit")))
    }

    @Test
    fun tcpAdbConnectsOverTheLegacyLane() {
        val vm = MainViewModel(app)
        vm.markTcpAdbOn()
        assertTrue(vm.connectTcpAdb(app))
        assertEquals("hi\n", app.adbShell("echo hi"))
        vm.turnOffTcpAdb()
        assertFalse(app.prefs.getBoolean(Adb.PREF_LEGACY, true))
    }

    @Test
    fun aHelperThatWentAwayIsRelaunchedAndFailuresBackOff() {
        app.adbPairAndBootstrap("246810")
        val h = app.hub.helper
        val first = h.hello
        assertTrue(h.quit())
        while (h.connected) Thread.sleep(50)
        assertNull(h.ensureRunning())
        assertTrue(h.hello !== first)
        h.quit()
        adbd.stop(); Adb.reset()
        Thread.sleep(500)
        assertNotNull(h.ensureRunning(waitMs = 60_000))
        // Backing off: a kick now starts no launch.
        h.kick()
        Thread.sleep(100)
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "helper-launch" && it.state == Thread.State.RUNNABLE })
    }

    @Test
    fun debugCommandsPairShellAndMarkSmsRead() {
        assertEquals("started (see the notification and the log)", Am.broadcast(app, mapOf("cmd" to "adb_pair", "code" to "246810")))
        assertTrue(shown().endsWith("Paired: PolTell can now set itself up."))
        assertEquals("cleared", Am.broadcast(app, mapOf("cmd" to "adb_pair_clear")))
        assertTrue(Am.notifications(app).none { it.startsWith("Wireless debugging pairing") })
        assertEquals("hi", Am.broadcast(app, mapOf("cmd" to "adb_shell", "sh" to "echo hi")))
        assertEquals("helper running", Am.broadcast(app, mapOf("cmd" to "helper_start")))
    }
}
