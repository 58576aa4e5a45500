/*
 * Stand-in for the carrier's side of USSD, which no test phone has: every code the phone sends
 * is acknowledged with a one-line answer naming it. Installed by robolectric.properties.
 */
package app.tether.host

import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class CarrierShadow : ShadowTelephonyManager() {
    @Implementation
    protected fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        handler.post { callback.onReceiveUssdResponse(realTelephonyManager(), request, "$request: accepted by the test carrier") }
    }

    private fun realTelephonyManager(): TelephonyManager =
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
}
