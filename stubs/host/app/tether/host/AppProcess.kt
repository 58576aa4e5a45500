/*
 * The JVM side of the app_process stand-in (stubs/device/bin/app_process): runs the named class's
 * main inside a Robolectric sandbox with a plain Application (app_process starts no app), with
 * java.class.path set to $CLASSPATH and the phone's audio paced as on a phone.
 */
package app.tether.host

import android.app.Application
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

@RunWith(HostRunner::class)
@Config(application = Application::class)
class AppProcess {
    @Test
    fun main() {
        PhoneAudio.install()
        System.getenv("CLASSPATH")?.let { System.setProperty("java.class.path", it) }
        val args = System.getProperty("app.args").orEmpty().split('\u001f').dropLast(1).toTypedArray()
        Class.forName(System.getProperty("app.class")).getMethod("main", Array<String>::class.java).invoke(null, args)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore().run(Request.aClass(AppProcess::class.java))
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
