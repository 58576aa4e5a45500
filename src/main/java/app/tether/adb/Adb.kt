package app.tether.adb

import android.Manifest.permission.WRITE_SECURE_SETTINGS
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import app.tether.PolTellApp
import app.tether.R
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Minimal wireless-ADB client for on-device use: keep a single connection open
 * to this same device's own adbd and run shell commands over it.
 *
 * The client key and certificate are generated once and kept in the app's
 * files directory.
 */
class Adb private constructor(private val ctx: Context) : AbsAdbConnectionManager() {

    private val keyFile = File(ctx.filesDir, "adb_key.pk8")
    private val certFile = File(ctx.filesDir, "adb_cert.der")
    private val key: PrivateKey
    private val cert: Certificate

    init {
        // Reports this device's own API level, with a 10 second timeout.
        setApi(Build.VERSION.SDK_INT)
        setTimeout(10, TimeUnit.SECONDS)
        // If either file is missing, both are rewritten together, so the key and certificate
        // always form one pair.
        if (!keyFile.exists() || !certFile.exists()) generate()
        key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
        cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(certFile.readBytes().inputStream())
    }

    /**
     * Self-signed RSA-2048 cert carrying our pubkey, signed SHA256withRSA,
     * generated the first time and reused after.
     */
    private fun generate() {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=Tether")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 20L * 365 * 24 * 3600 * 1000),
            name, kp.public
        )
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(kp.private)
        val c = JcaX509CertificateConverter().setProvider(BouncyCastleProvider()).getCertificate(builder.build(signer))
        // The key is written before the cert. If the cert write never happens, the next init finds
        // it missing and regenerates both.
        keyFile.writeBytes(kp.private.encoded)
        certFile.writeBytes(c.encoded)
    }

    override fun getPrivateKey(): PrivateKey = key
    override fun getCertificate(): Certificate = cert
    override fun getDeviceName(): String = "tether"

    /** Pair against a pairing code (what the device's pairing dialog shows). */
    fun pairWithCode(code: String): Boolean {
        // Never returns false. Every failure surfaces as IllegalStateException.
        val (host, port) = findPairingService()
            ?: throw IllegalStateException("pairing service not found; keep the pairing dialog open")
        if (!pairAt(host, port, code)) throw IllegalStateException("wrong or expired pairing code")
        return true
    }

    /** Find the pairing service over mDNS, waiting up to 15 seconds. */
    fun findPairingService(): Pair<String, Int>? = discover("adb-tls-pairing", seconds = 15)

    /** Pair at an explicit service and code. */
    fun pairAt(host: String, port: Int, code: String): Boolean {
        android.util.Log.i(TAG, "pairing with the pairing service on port $port")
        // Surrounding whitespace in the typed code is dropped before pairing.
        return pair(host, port, code.trim())
    }

    /** Connect if not connected yet, over TLS or the legacy TCP port as configured. */
    @Synchronized
    fun ensureConnected(): Boolean {
        // An open connection is reused rather than reconnected.
        if (isConnected) return true
        // Without the app context there are no prefs, so legacy stays off and the port defaults to
        // 5555.
        val prefs = (ctx as? PolTellApp)?.prefs
        val legacyPort = prefs?.getInt(PREF_LEGACY_PORT, ConnectOrder.DEFAULT_LEGACY_PORT) ?: ConnectOrder.DEFAULT_LEGACY_PORT
        // A non-null result means connected. Only the "legacy" result gets an extra log line with
        // its port.
        return connectInOrder(
            object : AdbEndpoints {
                override fun connectTls() = autoConnect(ctx, 10_000)
                // The legacy path always targets this device's loopback address.
                override fun connectLegacy(port: Int) = connect("127.0.0.1", port)
            },
            ConnectOrder.tlsSupported(Build.VERSION.SDK_INT),
            prefs?.getBoolean(PREF_LEGACY, false) ?: false,
            legacyPort,
            { android.util.Log.i(TAG, it) },
        )?.also { how ->
            if (how == "legacy") {
                android.util.Log.i(TAG, "adb connected over TCP mode on port $legacyPort")
            }
        } != null
    }

    /** Run a shell command over the held connection and return its output. */
    @Synchronized
    fun shell(cmd: String): String {
        if (!ensureConnected()) throw IllegalStateException("adb not connected")
        openStream("shell,raw:$cmd").use { s ->
            val ins = s.openInputStream()
            val out = StringBuilder()
            val buf = ByteArray(4096)
            while (true) {
                // A read error is treated as end of stream. The output gathered so far is still
                // returned.
                val n = try { ins.read(buf) } catch (e: Exception) { -1 }
                if (n < 0) break
                out.append(String(buf, 0, n))
            }
            return out.toString()
        }
    }

    /** Discover an mDNS service of [type]; null when none shows up in time. */
    private fun discover(type: String, seconds: Long): Pair<String, Int>? {
        var found: Pair<String, Int>? = null
        val latch = CountDownLatch(1)
        // Callbacks with no host or a non-positive port are ignored. A host without an address
        // falls back to loopback.
        val mdns = AdbMdns(ctx, type) { host, port ->
            if (host != null && port > 0) {
                found = (host.hostAddress ?: "127.0.0.1") to port
                latch.countDown()
            }
        }
        mdns.start()
        // On timeout found is still null, so null is returned.
        latch.await(seconds, TimeUnit.SECONDS)
        mdns.stop()
        return found
    }

    companion object {
        const val TAG = "Tether"
        /** RemoteInput key of the pairing notification, read by [AdbPairingReceiver]. */
        const val KEY_CODE = "code"
        const val NOTIF_ADB = 30

        /** When set, the plain TCP adb path is allowed as well as TLS. */
        const val PREF_LEGACY = "adb_legacy"
        /** The TCP port for the legacy path above; 5555 when unset. */
        const val PREF_LEGACY_PORT = "adb_legacy_port"

        @Volatile private var instance: Adb? = null

        fun get(ctx: Context): Adb =
            instance ?: synchronized(this) {
                instance ?: Adb(ctx.applicationContext).also { instance = it }
            }

        /**
         * Drop the cached singleton so the next [get] constructs a fresh Adb;
         * the old one is closed on a background thread.
         */
        fun reset() {
            // Takes the same companion lock as get(). Closing runs on a daemon thread so the
            // caller is not blocked, and close errors are dropped.
            val old = synchronized(Adb) { instance.also { instance = null } } ?: return
            Thread({ runCatching { old.close() } }, "adb-close").apply { isDaemon = true }.start()
        }

        // ---- on-device bootstrap, driven over the ADB link ----

        fun hasSecureSettings(ctx: Context): Boolean =
            ctx.checkSelfPermission(WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

        /** Best effort: turn on wireless debugging; false when the write is refused. */
        fun enableWirelessDebugging(ctx: Context): Boolean {
            // Returns putInt's own result when the write is allowed.
            return try {
                Settings.Global.putInt(ctx.contentResolver, "adb_wifi_enabled", 1)
            } catch (_: SecurityException) {
                false
            }
        }

        /**
         * Grant WRITE_SECURE_SETTINGS, the runtime permissions, the Doze
         * exemption and the WRITE_SMS app-op; returns the collected output.
         */
        fun bootstrap(ctx: Context): String {
            val adb = Adb.get(ctx)
            val pkg = ctx.packageName
            val out = StringBuilder()

            // Errors go to stdout through 2>&1, so a refused grant appears in the returned text
            // instead of being lost.
            out.append(adb.shell("pm grant $pkg ${WRITE_SECURE_SETTINGS} 2>&1"))

            // Runtime permissions, granted over adb.
            val perms = buildList {
                addAll(
                    listOf(
                        "READ_SMS", "RECEIVE_SMS", "SEND_SMS",
                        "READ_CONTACTS", "WRITE_CONTACTS",
                        "READ_CALL_LOG", "WRITE_CALL_LOG",
                        "READ_PHONE_STATE", "READ_PHONE_NUMBERS",
                        "CALL_PHONE", "ANSWER_PHONE_CALLS",
                    )
                )
                // These runtime permissions exist only from Android 12; POST_NOTIFICATIONS only
                // from Android 13.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    addAll(listOf("BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE"))
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    addAll(listOf("POST_NOTIFICATIONS"))
                }
            }
            perms.forEach { p -> out.append(adb.shell("pm grant $pkg android.permission.$p 2>&1")) }

            // Exempt from Doze.
            out.append(adb.shell("cmd deviceidle whitelist +$pkg 2>&1"))
            out.append(allowSmsWrite(ctx))
            return out.toString()
        }

        /** Allow the WRITE_SMS app-op over adb; returns the output or the error. */
        fun allowSmsWrite(ctx: Context): String =
            runCatching { get(ctx).shell("appops set ${ctx.packageName} WRITE_SMS allow 2>&1") }
                .getOrElse { "appops: ${it.message}" }

        /** Show (or update) the code-entry notification. */
        fun showPairingNotification(ctx: Context, text: String = ctx.getString(R.string.adb_notif_text)) {
            val input = RemoteInput.Builder(KEY_CODE)
                .setLabel(ctx.getString(R.string.adb_notif_hint))
                .build()
            // FLAG_MUTABLE lets the system add the RemoteInput reply to the intent.
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 7.
            val pi = PendingIntent.getBroadcast(
                ctx,
                7,
                Intent(ctx, AdbPairingReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            val action = Notification.Action.Builder(
                null,
                ctx.getString(R.string.adb_notif_action),
                pi,
            ).addRemoteInput(input).build()
            // Ongoing, so it stays up while the pairing code is awaited.
            val n = Notification.Builder(ctx, PolTellApp.CH_SETUP)
                .setSmallIcon(R.drawable.ic_polltell)
                .setContentTitle(ctx.getString(R.string.adb_notif_title))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .addAction(action)
                .setOngoing(true)
                .build()
            // Reusing NOTIF_ADB replaces any earlier pairing notification.
            ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_ADB, n)
        }

        /** Replace the pairing notification with a final result (no RemoteInput). */
        fun updateNotification(ctx: Context, text: String, done: Boolean) {
            // Not done: the input form is shown again with the new text, so another code can be
            // entered.
            if (!done) {
                showPairingNotification(ctx, text)
                return
            }
            // Final state has no action and disappears when tapped.
            val n = Notification.Builder(ctx, PolTellApp.CH_SETUP)
                .setSmallIcon(R.drawable.ic_polltell)
                .setContentTitle(ctx.getString(R.string.adb_notif_title))
                .setContentText(text)
                .setAutoCancel(true)
                .build()
            ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_ADB, n)
        }
    }
}
