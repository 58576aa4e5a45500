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
import org.robolectric.Shadows.shadowOf

object Am {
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
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get()
    }

    /** The visible texts of a view tree, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
