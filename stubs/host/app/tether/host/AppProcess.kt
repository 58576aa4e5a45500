/*
 * The JVM side of the app_process stand-in (stubs/device/bin/app_process): runs the named class's
 * main inside a Robolectric sandbox with a plain Application (app_process starts no app), with
 * java.class.path set to $CLASSPATH, the phone's audio paced as on a phone and its tethering and
 * subscription services answering. This runtime takes seconds to start where app_process is up at
 * once, so runtimes are started ahead and each takes one command (see [Zygote]), Robolectric's
 * instrumented framework classes are kept between processes, and a kill waits until the class's
 * main is reached.
 */
package app.tether.host

import android.app.Application
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.security.Permission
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
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@RunWith(AppProcess.Runner::class)
@Config(application = Application::class)
class AppProcess {
    @Test
    fun main() {
        val (classPath, command) = Zygote.await() ?: return
        PhoneAudio.install()
        PhoneServices.install()
        classPath.takeIf { it.isNotEmpty() }?.let { System.setProperty("java.class.path", it) }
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
        @JvmStatic
        fun main(args: Array<String>) {
            // A kill while the command waits for its runtime (the next launch's pkill) would leave
            // nothing up, where the phone's app_process would be up already: it waits too.
            val term = Signal.handle(Signal("TERM")) {}
            if (args.isNotEmpty()) exitProcess(Zygote.hand(args.toList(), term))
            Zygote.spare()
            val r = JUnitCore().run(Request.aClass(AppProcess::class.java))
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * The phone's zygote, as far as app_process needs it: runtimes started ahead (spares, app_process
 * with no command), each of which takes one command, so that a command is up at once as on the
 * phone. Kept under $DEVICE/zygote: `<pid>.spare` marks a spare and holds the environment it
 * serves, `<pid>.cmd` is the command handed to it, `<pid>.exit` its exit status. A spare writes to
 * its caller's output, ends when its caller is killed, and retires after a minute unused or when its
 * mark is gone.
 */
object Zygote {
    private val dir = File(System.getenv("DEVICE") ?: "target/device", "zygote").apply { mkdirs() }
    private val env = listOf("PATH", "DEVICE", "TMPDIR").joinToString("\n") { System.getenv(it).orEmpty() }
    private val me = ProcessHandle.current().pid()

    private fun alive(pid: Long) = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
    private fun file(pid: Long, kind: String) = File(dir, "$pid.$kind")

    /** Hand spare [pid] the command in [from]; a link is made once, so a spare goes to one caller only. */
    private fun claim(pid: Long, from: File) = runCatching { Files.createLink(file(pid, "cmd").toPath(), from.toPath()) }.isSuccess

    /** Spares for this environment not yet handed a command; the marks of dead ones are cleared. */
    private fun spares() = dir.listFiles().orEmpty().filter { it.name.endsWith(".spare") }.map { it.name.substringBefore('.').toLong() }
        .filter { pid -> if (!alive(pid)) { file(pid, "spare").delete(); false } else !file(pid, "cmd").exists() && runCatching { file(pid, "spare").readText() }.getOrNull() == env }

    private fun spawn() {
        ProcessBuilder(System.getProperty("app_process"), "/").redirectInput(File("/dev/null"))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }

    fun spare() = file(me, "spare").writeText(env)

    /** The caller's side: hand [args] to a spare, and end as the command ends, with its status. */
    fun hand(args: List<String>, term: SignalHandler): Int {
        val cmd = File.createTempFile("cmd", null, dir).apply { writeText("$me\n${System.getenv("CLASSPATH").orEmpty()}\n${args.joinToString("\u001f")}") }
        var spawned = false
        var pid: Long?
        while (true) {
            pid = spares().firstOrNull { claim(it, cmd) }
            if (pid != null) break
            if (!spawned) spawn()
            spawned = true
            Thread.sleep(50)
        }
        cmd.delete()
        // One ready for the next command.
        if (spares().isEmpty()) spawn()
        while (file(pid!!, "cmd").exists() && alive(pid)) Thread.sleep(20)
        // The spare took the command and runs its main: a kill ends it at once, as it ends app_process on the phone.
        Signal.handle(Signal("TERM")) { ProcessHandle.of(pid).ifPresent { p -> p.destroyForcibly() }; term.handle(it) }
        while (alive(pid)) Thread.sleep(20)
        return runCatching { file(pid, "exit").readText().toInt() }.getOrDefault(1).also { file(pid, "exit").delete() }
    }

    /** The spare's side: wait for a command, then take its caller's output and kill; null when retired unused. */
    fun await(): Pair<String, List<String>>? {
        val cmd = file(me, "cmd")
        val retire = System.currentTimeMillis() + 60_000
        while (!cmd.exists()) {
            // With its mark gone (target/device removed) no caller can find it: it ends at once,
            // before the sandbox's teardown could write its class cache into the removed folder.
            if (!file(me, "spare").exists()) Runtime.getRuntime().halt(0)
            // Retiring, the spare claims itself, so no caller can claim it meanwhile.
            if (System.currentTimeMillis() > retire && claim(me, file(me, "spare"))) {
                cmd.delete(); file(me, "spare").delete()
                return null
            }
            Thread.sleep(20)
        }
        val (caller, classPath, command) = cmd.readText().split('\n', limit = 3)
        thread(isDaemon = true) { while (alive(caller.toLong())) Thread.sleep(50); Runtime.getRuntime().halt(143) }
        val exit = file(me, "exit")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = exit.writeText("$status")
        })
        System.setOut(PrintStream(FileOutputStream("/proc/$caller/fd/1", true), true))
        System.setErr(PrintStream(FileOutputStream("/proc/$caller/fd/2", true), true))
        file(me, "spare").delete(); cmd.delete()
        return classPath to command.split('\u001f')
    }
}
