package app.tether.data

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.tether.PolTellApp
import app.tether.link.Hub
import java.util.Collections

/** Reports a message's sent/delivered result back to the hub. A multipart message fans out one
 *  broadcast per part under one request id; a failed earlier part is remembered in `failedParts`,
 *  and the last part reports the overall state once (so one send yields one event, not one per part). */
class SmsStatusReceiver : BroadcastReceiver() {
    /**
     * Keyed by request and action, so a failed sent part never marks the delivered report of the
     * same request as failed.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val req = intent.getIntExtra("req", 0)
        val key = "$req/${intent.action}"
        // Parts default to last, so a send without the extra reports at once.
        if (!intent.getBooleanExtra("last", true)) {
            if (resultCode != Activity.RESULT_OK) failedParts += key
            return
        }
        val app = context.applicationContext as PolTellApp
        // A failed earlier part turns an OK last part into a failure; removing the key clears that
        // memory.
        val ok = resultCode == Activity.RESULT_OK && !failedParts.remove(key)
        val status = when {
            !ok -> "failed"
            intent.action == Hub.SMS_DELIVERED -> "delivered"
            else -> "sent"
        }
        app.hub.smsResult(req, ok, status, if (ok) null else "error $resultCode")
    }

    companion object {
        private val failedParts: MutableSet<String> = Collections.synchronizedSet(HashSet())
    }
}
