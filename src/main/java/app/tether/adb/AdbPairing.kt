package app.tether.adb

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.tether.PolTellApp
import app.tether.R

/**
 * Wireless-debugging pairing with a six-digit code, shared by every place a code can arrive.
 *
 * [run] blocks on the network and must be called off the main thread.
 */
object AdbPairing {
    /** Outcome of a pairing attempt. */
    enum class Result { OK, BAD_CODE, NO_WIFI, NO_SERVICE, WRONG_CODE, FAILED, PAIRED_NO_CONNECT }

    /** Keep only digits, mapping Arabic-Indic digits to ASCII; null unless exactly six digits. */
    fun normalizeCode(raw: String?): String? {
        // A null input is treated as empty and returns null. For example, "12 34-56" becomes
        // "123456", but seven digits return null rather than being cut short.
        val digits = (raw ?: "").mapNotNull { c ->
            when {
                c in '0'..'9' -> c
                // Arabic-Indic (٠-٩) and Extended Arabic-Indic (۰-۹) digits some keyboards emit.
                c in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
                c in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
                else -> null
            }
        }.joinToString("")
        return digits.takeIf { it.length == 6 }
    }

    /** Pair with whatever service is advertising, on a thread that may block. */
    fun run(ctx: Context, code: String): Pair<Result, String?> {
        val app = ctx.applicationContext as PolTellApp
        val adb = try {
            Adb.get(app)
        } catch (t: Throwable) {
            // Pairing could not begin at all.
            return Result.FAILED to shortReason(t)
        }
        // A lookup that throws is treated the same as no service being found.
        val svc = runCatching { adb.findPairingService() }.getOrNull()
        if (svc == null) {
            // Say which thing is actually missing: no Wi-Fi, or no pairing service on it.
            return (if (onWifi(app)) Result.NO_SERVICE else Result.NO_WIFI) to null
        }
        val paired = try {
            adb.pairAt(svc.first, svc.second, code)
        } catch (t: Throwable) {
            Log.w("Tether", "pairing failed", t)
            return Result.FAILED to shortReason(t)
        }
        if (!paired) return Result.WRONG_CODE to null
        // This is saved before connecting, so it stays set even when the result is
        // PAIRED_NO_CONNECT.
        app.prefs.edit().putBoolean("adb_paired", true).apply()
        // Paired is not connected, so connect immediately and report if that fails.
        return try {
            Adb.bootstrap(app)
            app.hub.helper.ensureRunning()  // bring the PolTell helper up in the same step
            app.hub.refresh()
            Result.OK to null
        } catch (t: Throwable) {
            Log.w("Tether", "paired, but the first adb connection failed", t)
            Result.PAIRED_NO_CONNECT to shortReason(t)
        }
    }

    private fun onWifi(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Any network with Wi-Fi transport counts, not only the default one.
        cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }.getOrDefault(true) // when the check itself fails, assume Wi-Fi

    /** Resource id for the user-visible line of a given result, and any detail to interpolate. */
    fun message(r: Result, detail: String? = null): Pair<Int, String?> = when (r) {
        Result.OK -> R.string.adb_paired to null
        Result.BAD_CODE -> R.string.adb_code_format to null
        Result.NO_WIFI -> R.string.adb_no_wifi to null
        Result.NO_SERVICE -> R.string.adb_no_service to null
        Result.WRONG_CODE -> R.string.adb_wrong_code to null
        // These two always return a non-null detail, even an empty one, so show() takes the
        // formatting overload.
        Result.FAILED -> R.string.adb_failed to (detail ?: "")
        Result.PAIRED_NO_CONNECT -> R.string.adb_paired_no_connect to (detail ?: "")
    }

    /** Whether the result calls for the user to enter a code again. */
    fun asksAgain(r: Result): Boolean = r != Result.OK && r != Result.PAIRED_NO_CONNECT

    /** One line, at most 160 characters. */
    fun shortReason(t: Throwable): String =
        (t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName)
            .replace(Regex("\\s+"), " ").trim().take(160)

    /** Report a result on the notification. */
    fun show(ctx: Context, r: Result, detail: String?) {
        val (res, arg) = message(r, detail)
        val text = if (arg != null) ctx.getString(res, arg) else ctx.getString(res)
        // The flag is true only for OK and PAIRED_NO_CONNECT.
        Adb.updateNotification(ctx, text, !asksAgain(r))
    }

    /**
     * Run [run] where it will not be killed: in [AdbPairingService], or on a plain thread in this
     * process if the foreground start is refused. The notification shows "Pairing…" meanwhile.
     */
    fun start(ctx: Context, code: String) {
        // This is posted before either path starts, so the fallback thread shows the same progress
        // line.
        Adb.updateNotification(ctx, ctx.getString(R.string.adb_pairing), true)
        val i = Intent(ctx, AdbPairingService::class.java).putExtra(AdbPairingService.EXTRA_CODE, code)
        try {
            ctx.startForegroundService(i)
        } catch (t: Throwable) {
            Log.w("Tether", "pairing service not started (${t.javaClass.simpleName}); pairing on a thread")
            Thread({
                val (r, d) = run(ctx, code)
                show(ctx, r, d)
            }, "adb-pair").start()
        }
    }
}
