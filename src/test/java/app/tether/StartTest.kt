package app.tether

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import app.tether.host.HostRunner

@RunWith(HostRunner::class)
class StartTest {
    @Test
    fun appStartsWithHubAndChannels() {
        val app = RuntimeEnvironment.getApplication() as PolTellApp
        assertNotNull(app.hub)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(setOf("link", "calls", "setup", "find"), nm.notificationChannels.map { it.id }.toSet())
    }
}
