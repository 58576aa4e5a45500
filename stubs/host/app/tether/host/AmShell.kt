/*
 * Stand-in for the device shell's `am`, run under Robolectric on the real PolTellApp:
 *   mvn -q test -Dtest=AmShell -Dam="start"
 *   mvn -q test -Dtest=AmShell -Dam="broadcast --es cmd state [--es key value]... [broadcast ...]"
 * `start` opens the launcher activity, prints the screen's visible texts and writes its PNG;
 * each `broadcast` group is delivered to DebugReceiver in turn and its result data printed.
 * The adbd stand-in serves meanwhile (`-Dadbd.code=<six digits>` sets its pairing code), and the
 * app's notifications are printed at the end.
 */
package app.tether.host

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import app.tether.PolTellApp
import app.tether.link.LinkService
import app.tether.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AmShell {
    @Test
    fun am() {
        val app = RuntimeEnvironment.getApplication() as PolTellApp
        Hosts.install(app)
        // The phone as its user set it up: Bluetooth on and the app's permissions granted. The
        // link service then starts as PolTellApp starts it at process start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(*MainActivity.PERMISSIONS)
        LinkService.start(app)
        Am.runStartedServices(app)
        val adbd = Adbd(System.getProperty("adbd.code") ?: Adbd().code).start()
        app.prefs.edit().putInt("adb_legacy_port", adbd.tcpPort).apply()
        val words = split(System.getProperty("am") ?: "start")
        var i = 0
        while (i < words.size) {
            when (words[i++]) {
                "start" -> start()
                "broadcast" -> {
                    val extras = LinkedHashMap<String, String>()
                    while (i + 2 < words.size + 1 && words[i] == "--es") { extras[words[i + 1]] = words[i + 2]; i += 3 }
                    println("Broadcasting: Intent { cmp=app.tether/.link.DebugReceiver (has extras) }")
                    val data = Am.broadcast(app, extras)
                    println(if (data == null) "Broadcast timed out" else "Broadcast completed: result=-1, data=\"$data\"")
                }
                else -> println("am: unknown word ${words[i - 1]}")
            }
        }
        Am.notifications(app).forEach { println("notification: $it") }
        adbd.stop()
    }

    private fun start() {
        println("Starting: Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] cmp=app.tether/.ui.MainActivity }")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        Am.texts(content).forEach { println(it) }
        val png = File(System.getProperty("am.png") ?: "target/am-screen.png").absoluteFile
        val bmp = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(activity.getColor(app.tether.R.color.background))
        content.draw(Canvas(bmp))
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }

    /** Words as a shell splits them: blanks separate, single or double quotes group. */
    private fun split(s: String): List<String> {
        val out = ArrayList<String>(); val cur = StringBuilder(); var quote: Char? = null; var any = false
        for (c in s) when {
            quote != null -> if (c == quote) quote = null else cur.append(c)
            c == '\'' || c == '"' -> { quote = c; any = true }
            c.isWhitespace() -> { if (any || cur.isNotEmpty()) out += cur.toString(); cur.clear(); any = false }
            else -> cur.append(c)
        }
        if (any || cur.isNotEmpty()) out += cur.toString()
        return out
    }
}
