package app.tether.adb

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import app.tether.PolTellApp
import app.tether.R

/**
 * Pairs the adb client on a thread it owns, in the foreground, so the result notification posts
 * while the process is alive.
 */
class AdbPairingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = Notification.Builder(this, PolTellApp.CH_SETUP)
            .setSmallIcon(R.drawable.ic_polltell)
            .setContentTitle(getString(R.string.adb_notif_title))
            .setContentText(getString(R.string.adb_pairing))
            .setOngoing(true)
            .build()
        // A refused foreground start is only logged, and the pairing still runs.
        runCatching {
            // From API 34 the short-service type is used, and onTimeout handles its time limit.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_WORK, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            } else {
                startForeground(NOTIF_WORK, n)
            }
        }.onFailure { Log.w("Tether", "pairing service could not go foreground: ${it.javaClass.simpleName}") }
        val code = intent?.getStringExtra(EXTRA_CODE)
        // A start that arrives while a pairing is running drops its code rather than queuing it.
        if (code != null && !working) {
            working = true
            Thread({
                // Whatever the pairing throws, report it and stop the service.
                val (r, d) = try {
                    AdbPairing.run(this, code)
                } catch (t: Throwable) {
                    AdbPairing.Result.FAILED to AdbPairing.shortReason(t)
                }
                AdbPairing.show(this, r, d)
                // This runs on the worker thread, which is why working is @Volatile.
                finish()
            }, "adb-pair").start()
            return START_NOT_STICKY
        }
        // A start with no code stops the service unless a pairing is still in progress.
        if (!working) finish()
        return START_NOT_STICKY
    }

    /** The short-service time limit was reached: report a failure and stop. */
    override fun onTimeout(startId: Int) {
        AdbPairing.show(this, AdbPairing.Result.FAILED, "timeout")
        finish()
    }

    /** Remove the working notification and stop. */
    private fun finish() {
        // This is cleared so that a later start can pair again.
        working = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    @Volatile
    private var working = false

    companion object {
        const val EXTRA_CODE = "code"
        const val NOTIF_WORK = 31
    }
}
