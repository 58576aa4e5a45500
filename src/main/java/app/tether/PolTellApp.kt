package app.tether

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.tether.adb.Adb
import app.tether.data.CallLogRepo
import app.tether.data.ContactsRepo
import app.tether.data.Lists
import app.tether.data.SimRepo
import app.tether.data.SmsRepo
import app.tether.link.Hub
import app.tether.link.Keys
import app.tether.link.LinkService
import app.tether.telecom.CallRegistry

/**
 * Process-wide singletons: the data repositories, keys and hub, plus the
 * notification channels.
 */
class PolTellApp : Application() {
    lateinit var keys: Keys
        private set
    lateinit var sms: SmsRepo
        private set
    lateinit var contacts: ContactsRepo
        private set
    lateinit var sims: SimRepo
        private set
    lateinit var callLog: CallLogRepo
        private set
    lateinit var lists: Lists
        private set
    lateinit var hub: Hub
        private set

    val prefs: SharedPreferences by lazy { getSharedPreferences("app", MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        keys = Keys(this)
        sms = SmsRepo(this)
        contacts = ContactsRepo(this)
        sims = SimRepo(this)
        // SimRepo must already exist here, because CallLogRepo is built with it.
        callLog = CallLogRepo(this, sims)
        lists = Lists(this)
        // Set before Hub(this) runs, so anything reading CallRegistry.app during Hub construction
        // sees this instance.
        CallRegistry.app = this
        hub = Hub(this)

        // Runs on every process start. Recreating a channel with an existing id keeps the user's
        // settings for it. The channels exist before the Link service start below.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_LINK, getString(R.string.channel_link), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CH_CALLS, getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_SETUP, getString(R.string.channel_setup), NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_FIND, getString(R.string.channel_find), NotificationManager.IMPORTANCE_HIGH))

        ensureLinkService()
    }

    /**
     * Starts the foreground Link service when the process starts, unless it is
     * already running or the Bluetooth permission is missing.
     */
    private fun ensureLinkService() {
        // A non-null running instance means the service is already up, so it is not started twice.
        if (LinkService.running != null) return
        // The start needs Bluetooth; a start the system refuses is only logged.
        val bt =
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.S
            ) {
                android.Manifest.permission.BLUETOOTH_ADVERTISE
            } else {
                android.Manifest.permission.BLUETOOTH
            }
        // A missing permission returns quietly with nothing logged. The service is then not
        // started at process start.
        if (checkSelfPermission(bt) != PackageManager.PERMISSION_GRANTED) return
        // Any failure is caught and only its class name is logged, so process start never fails
        // here.
        try {
            LinkService.start(this)
        } catch (t: Throwable) {
            Log.w(Adb.TAG, "link service not started at process start: ${t.javaClass.simpleName}")
        }
    }

    /**
     * One-time wireless-ADB bootstrap, driven on device: pair with the pairing
     * code, then grant the runtime permissions and exempt us from Doze over
     * ADB, and make sure the helper is running.
     */
    fun adbPairAndBootstrap(code: String): String {
        // Throws when the pairing service is not found or the code is refused. In that case the
        // flag is not saved and nothing below runs.
        Adb.get(this).pairWithCode(code)
        // Saved before bootstrap, so a failing bootstrap still leaves adb_paired true.
        prefs.edit().putBoolean("adb_paired", true).apply()

        val grants = Adb.bootstrap(this)
        // A null result counts as success. Any other value is the message reported to the caller.
        val helper = hub.helper.ensureRunning() ?: "helper running"
        hub.refresh()
        // With blank grant output and a null helper result this reads "paired; grants: ok; helper
        // running".
        return "paired; grants: ${grants.trim().ifEmpty { "ok" }}; $helper"
    }

    /**
     * Throws IllegalStateException when no adb connection can be made.
     */
    fun adbShell(cmd: String): String = Adb.get(this).shell(cmd)

    companion object {
        const val CH_LINK = "link"
        const val CH_CALLS = "calls"
        const val CH_SETUP = "setup"
        const val CH_FIND = "find"
    }
}
