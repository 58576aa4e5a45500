/*
 * Registers and connects a central by hand, then builds MainActivity and inspects and presses its
 * views by their visible text. The test checks the paired device shown as connected, the live
 * pairing code, and that unpairing clears both the screen and the hub.
 */
package app.tether.ui

import app.tether.PolTellApp
import app.tether.host.Am
import app.tether.host.HostRunner
import app.tether.link.Central
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(HostRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication() as PolTellApp

    private fun MainActivity.texts() = Am.texts(window.decorView)

    private fun MainActivity.press(label: String) = Am.press(window.decorView, label)

    @Test
    fun showsThePairedDeviceLivePairsAndUnpairs() {
        val mac = Central(app, dry = false)
        // Adding the central directly under its key lets connect(null) resume without a pairing
        // token.
        app.keys.addCentral(mac.key, "Work Mac", "mac")
        assertNull(mac.connect(null))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = screen.texts()
        assertTrue(shown.toString(), shown.containsAll(listOf("Connected", "via wire", "Work Mac", "Connected now")))

        // Pressing the pair button shows a tether1: code along with its 300-second validity.
        screen.press("Pair a device")
        assertTrue(screen.texts().any { it.startsWith("tether1:") })
        assertTrue(screen.texts().contains("Valid for 300 s"))

        // Unpair clears all pairing, removes the device from the screen and drops its connection.
        screen.press("Unpair")
        assertFalse(app.keys.isPaired())
        assertFalse(screen.texts().contains("Work Mac"))
        assertTrue(app.hub.conns.isEmpty())
    }
}
