/*
 * The JVM side of the app_process stand-in (stubs/device/bin/app_process): runs the named class's
 * main inside a Robolectric sandbox with a plain Application (app_process starts no app), with
 * java.class.path set to $CLASSPATH, the phone's audio paced as on a phone and its tethering and
 * subscription services answering. Robolectric's instrumented framework classes are kept between
 * processes, and a kill waits until the class's main is reached, since this runtime takes seconds
 * to start where app_process is up at once.
 */
package app.tether.host

import android.app.Application
import java.io.File
import java.util.zip.CRC32
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.internal.bytecode.ClassDetails
import org.robolectric.internal.bytecode.ClassInstrumentor
import org.robolectric.internal.bytecode.ClassNodeProvider
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import sun.misc.Signal
import sun.misc.SignalHandler
import kotlin.system.exitProcess

@RunWith(AppProcess.Runner::class)
@Config(application = Application::class)
class AppProcess {
    @Test
    fun main() {
        PhoneAudio.install()
        PhoneServices.install()
        System.getenv("CLASSPATH")?.let { System.setProperty("java.class.path", it) }
        // The sandbox has its own copy of this class: the command reaches it as a property.
        val command = System.getProperty(COMMAND).split('\u001f')
        // Up now: a kill ends this process at once, as it ends app_process on the phone.
        Signal.handle(Signal("TERM"), System.getProperties()[TERM] as SignalHandler)
        Class.forName(command[0]).getMethod("main", Array<String>::class.java).invoke(null, command.drop(1).toTypedArray())
    }

    /** The host runner, with the device's framework classes prepared ahead (see [Prepared]). */
    class Runner(c: Class<*>) : RobolectricTestRunner(c, defaultInjector().bind(ClassInstrumentor::class.java, Prepared::class.java).build()) {
        init { AndroidKeyStoreStandIn.install() }
    }

    /**
     * A phone's runtime starts from framework classes prepared once; here Robolectric's
     * instrumented classes are kept under target/device and read back, rather than instrumented
     * again in every process.
     */
    class Prepared : ClassInstrumentor() {
        override fun instrument(details: ClassDetails, config: InstrumentationConfiguration, nodes: ClassNodeProvider): ByteArray {
            val f = File(System.getenv("DEVICE") ?: "target/device", "framework/${details.name}-${CRC32().apply { update(details.classBytes) }.value}")
            if (f.exists()) return f.readBytes()
            return super.instrument(details, config, nodes).also { bytes ->
                f.parentFile.mkdirs()
                File.createTempFile("class", null, f.parentFile).apply { writeBytes(bytes); renameTo(f) }
            }
        }
    }

    companion object {
        private const val COMMAND = "app_process.command"
        private const val TERM = "app_process.term"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(COMMAND, args.joinToString("\u001f"))
            // app_process is up at once on the phone; this runtime takes seconds to start, and a
            // kill meanwhile (the next launch's pkill) would leave nothing up, so it waits.
            System.getProperties()[TERM] = Signal.handle(Signal("TERM")) {}
            val r = JUnitCore().run(Request.aClass(AppProcess::class.java))
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
