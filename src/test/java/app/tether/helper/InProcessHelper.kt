package app.tether.helper

import android.content.Context
import app.tether.PolTellApp
import app.tether.audio.HelperBridge

/** The helper's server run in the test's process, on the app bridge's port and token, and the bridge connected to it. */
object InProcessHelper {
    fun serve(app: PolTellApp): HelperBridge {
        ShellEnv.init()
        val b = app.hub.helper
        val token = app.getSharedPreferences("helper", Context.MODE_PRIVATE).getString("token", null)!!
        Thread { HelperMain.Server(b.port, token).serveForever() }.apply { isDaemon = true }.start()
        // The helper names its class path in HELLO: the app's, as app_process would have it, so it is not stale.
        val cp = System.getProperty("java.class.path")
        System.setProperty("java.class.path", app.applicationInfo.sourceDir)
        try {
            repeat(50) { if (b.tryConnect()) return b; Thread.sleep(100) }
        } finally { System.setProperty("java.class.path", cp) }
        error("helper did not come up")
    }
}
