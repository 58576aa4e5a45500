package app.tether.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/** Runs a carrier code (a short code, not a dialled call) on the chosen SIM and waits — up to
 *  30 s — for the carrier's text. Always answers with a JSON result. */
class Ussd(private val ctx: Context) {

    /** Run `code` on `sub` (default SIM when null/-1) and answer with the carrier's text or why
     *  it could not run. Blocks the calling thread up to TIMEOUT_S waiting on the system's answer. */
    fun send(code: String, sub: Int?): JSONObject {
        if (!UssdCode.valid(code))
            return JSONObject().put("ok", false).put("err", "Not a carrier code (like *123#)")
        return try {
            val tm = ctx.getSystemService(TelephonyManager::class.java).let {
                // -1 as well as null selects the default SIM's manager.
                if (sub != null && sub != -1) it.createForSubscriptionId(sub) else it
            }
            val done = CountDownLatch(1)
            val out = AtomicReference<JSONObject>()
            val cb = object : TelephonyManager.UssdResponseCallback() {
                // the carrier answered — relay its text verbatim
                override fun onReceiveUssdResponse(
                    telephonyManager: TelephonyManager, request: String, response: CharSequence
                ) {
                    out.set(JSONObject().put("ok", true).put("text", response.toString()))
                    done.countDown()
                }
                // the network refused the code — no service (-2) or a carrier rejection
                override fun onReceiveUssdResponseFailed(
                    telephonyManager: TelephonyManager, request: String, failureCode: Int
                ) {
                    val err = if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL)
                        "The network has no service for this code"
                    else "The carrier refused the code"
                    out.set(JSONObject().put("ok", false).put("err", err))
                    done.countDown()
                }
            }
            // Callbacks run on the main looper, so calling send from the main thread would block
            // the very thread that delivers the answer, and it would always time out.
            tm.sendUssdRequest(code, cb, Handler(Looper.getMainLooper()))
            // out is set before countDown, so a successful await always finds a result.
            if (done.await(TIMEOUT_S, TimeUnit.SECONDS)) out.get()
            else JSONObject().put("ok", false)
                .put("err", "The carrier did not answer in ${TIMEOUT_S} seconds")
        } catch (e: SecurityException) {
            // Caught before Throwable so the missing permission gets its own message.
            JSONObject().put("ok", false).put("err", "Android denied the request (phone permission)")
        } catch (t: Throwable) {
            // Falls back to the class name, so err is never null.
            JSONObject().put("ok", false).put("err", t.message ?: t.javaClass.simpleName)
        }
    }

    companion object {
        // how long we wait for the carrier's answer before giving up
        const val TIMEOUT_S = 30L
    }
}
