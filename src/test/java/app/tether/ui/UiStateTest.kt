/*
 * Checks the UI's state functions with fixed inputs: link status, QR countdown and visibility,
 * helper detail, self-test text and microphone hints.
 */
package app.tether.ui

import app.tether.helper.MicPath.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UiStateTest {
    @Test
    fun stateFunctions() {
        // A false first argument wins over connected and paired, so BLUETOOTH_OFF is expected even
        // with both true.
        assertEquals(LinkStatus.BLUETOOTH_OFF, linkStatus(false, connected = true, paired = true))
        assertEquals(LinkStatus.CONNECTED, linkStatus(null, connected = true, paired = false))
        assertEquals(LinkStatus.UNPAIRED, linkStatus(true, connected = false, paired = false))
        assertEquals(LinkStatus.WAITING, linkStatus(null, connected = false, paired = true))
        // Values 1001 apart give 2 and equal values give 0, so the test expects a part of a second
        // to count as a whole one.
        assertEquals(2, qrSecondsLeft(2001, 1000))
        assertEquals(0, qrSecondsLeft(1000, 1000))
        assertFalse(qrVisible(5000, 1000, hasToken = false))
        assertNull(helperDetail(false, "intercept", "x"))
        assertEquals("intercept", helperDetail(true, "intercept", ""))
        // Each triple becomes its mark, its name, two spaces and its text; lines are joined by a
        // newline, with none at the end.
        assertEquals("✓ a  fine\n✗ b  no", selftestLines(listOf(Triple("a", true, "fine"), Triple("b", false, "no"))))
        assertEquals(MicHint.AUTO_UNAVAILABLE, micHint(Setting.AUTO, 33, false, null, false))
        assertEquals(MicHint.AUTO, micHint(Setting.AUTO, 33, false, true, false))
        // With 32 in place of 33 and the later arguments null, AUTO is still expected to be
        // unavailable.
        assertEquals(MicHint.AUTO_UNAVAILABLE, micHint(Setting.AUTO, 32, null, null, false))
        assertTrue(micHint(Setting.MUTE, 34, null, null, true).isWarning)
        assertEquals(MicHint.OPEN, micHint(Setting.OPEN, 34, null, null, true))
    }
}
