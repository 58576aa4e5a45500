/*
 * Stand-ins for the phone's system services that the helper reaches through ServiceManager and
 * Robolectric leaves unanswered: `tethering` starts and stops Wi-Fi and Bluetooth tethering, and
 * `isub` sets the data SIM. They keep their state with the settings stand-in
 * (stubs/device/bin/settings), where `settings get` and `dumpsys` read it back. Registered by the
 * app_process stand-in.
 */
package app.tether.host

import android.net.IIntResultListener
import android.net.ITetheringConnector
import android.net.TetheringManager
import android.net.TetheringRequestParcel
import com.android.internal.telephony.ISub
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

object PhoneServices {
    /** The setting that holds whether each kind of tethering is on. */
    private val tetherKeys = mapOf(TetheringManager.TETHERING_WIFI to "tether_wifi", TetheringManager.TETHERING_BLUETOOTH to "tether_bt")

    fun install() {
        ShadowServiceManager.addBinderService("tethering", ITetheringConnector::class.java, service<ITetheringConnector> { name, args ->
            when (name) {
                "startTethering" -> tether((args[0] as TetheringRequestParcel).tetheringType, "1", args[3] as IIntResultListener)
                "stopTethering" -> tether(args[0] as Int, "0", args[3] as IIntResultListener)
            }
        })
        ShadowServiceManager.addBinderService("isub", ISub::class.java, service<ISub> { name, args ->
            if (name == "setDefaultDataSubId") settings("multi_sim_data_call", "${args[0]}")
        })
    }

    private fun tether(type: Int, on: String, result: IIntResultListener) {
        val key = tetherKeys[type] ?: return result.onResult(TetheringManager.TETHER_ERROR_UNSUPPORTED)
        settings(key, on)
        result.onResult(TetheringManager.TETHER_ERROR_NO_ERROR)
    }

    /** `settings put global <key> <value>`, through the settings stand-in on the PATH. */
    private fun settings(key: String, value: String) {
        ProcessBuilder("settings", "put", "global", key, value).inheritIO().start().waitFor()
    }

    /** A service whose calls [answer] sees by name; each returns nothing. */
    private inline fun <reified T> service(crossinline answer: (String, Array<Any?>) -> Unit): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args ?: emptyArray()); null } as T
}
