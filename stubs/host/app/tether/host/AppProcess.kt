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
        // The sandbox has its own copy of this class: the command reaches it as a property.
        val command = System.getProperty(COMMAND).split('\u001f')
        Class.forName(command[0]).getMethod("main", Array<String>::class.java).invoke(null, command.drop(1).toTypedArray())
    }

    companion object {
        private const val COMMAND = "app_process.command"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(COMMAND, args.joinToString("\u001f"))
            val r = JUnitCore().run(Request.aClass(AppProcess::class.java))
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
