/*
 * Stand-in for the device shell's `am`: delivers an ordered broadcast to DebugReceiver and
 * waits for its asynchronous result, as `adb shell am broadcast` does.
 */
package app.tether.host

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.tether.link.DebugReceiver
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Am {
    private var clock = System.nanoTime()

    /** The phone's main thread runs, its clock keeping pace with the real one, so delayed work comes due. */
    fun runMainThread() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - clock))
        clock = now
    }

    /** `am broadcast -n <pkg>/.link.DebugReceiver --es k v ...`: the result data, or null on a time-out. */
    fun broadcast(ctx: Context, extras: Map<String, String>, timeoutMs: Long = 120_000): String? {
        val intent = Intent().setClass(ctx, DebugReceiver::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        val result = AtomicReference<String?>()
        val done = AtomicReference(false)
        ctx.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { result.set(resultData); done.set(true) }
        }, null, Activity.RESULT_OK, null, null)
        val until = System.currentTimeMillis() + timeoutMs
        while (!done.get() && System.currentTimeMillis() < until) {
            runMainThread()
            Thread.sleep(10)
        }
        runStartedServices(ctx)
        awaitAppWork()
        return result.get()
    }

    /** Work the app handed to its own threads (a pairing) ends, the main thread running meanwhile. */
    fun awaitAppWork() {
        while (Thread.getAllStackTraces().keys.any { it.name == "adb-pair" && it.isAlive }) {
            runMainThread(); Thread.sleep(50)
        }
    }

    /** The system's part: run the services the app asked to start, as Android would. */
    fun runStartedServices(ctx: Context) {
        while (true) {
            val i = shadowOf(ctx.applicationContext as android.app.Application).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(i.component!!.className) as Class<android.app.Service>
            Robolectric.buildService(cls, i).create().startCommand(0, 1)
        }
    }

    /** The app's notifications, as the status bar shows them. */
    fun notifications(ctx: Context): List<String> =
        shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).allNotifications.map { n ->
            listOfNotNull(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE),
                n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).joinToString(": ")
        }

    /** Tap the button labelled [label] in a view tree. */
    fun press(v: View, label: String) {
        fun find(v: View): android.widget.Button? = when (v) {
            is android.widget.Button -> v.takeIf { it.text == label }
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        (find(v) ?: error("no button $label")).performClick()
    }

    /** The visible texts of a view tree, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
