package app.tether.adb

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the code typed into the "Pair with code" reply on the notification.
 *
 * Validates the code and hands it to [AdbPairing.start]; nothing here waits.
 */
class AdbPairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing result bundle or "code" key gives null, which normalizeCode rejects, so the
        // user sees BAD_CODE.
        val typed = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(Adb.KEY_CODE)?.toString()
        when (val code = AdbPairing.normalizeCode(typed)) {
            null -> AdbPairing.show(context, AdbPairing.Result.BAD_CODE, null)
            else -> AdbPairing.start(context, code)
        }
    }
}
