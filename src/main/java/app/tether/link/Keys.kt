package app.tether.link

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import app.tether.core.P256
import app.tether.core.PairingCode
import app.tether.core.PairingTokens
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * The stable P-256 static identity key. It must stay constant for as long as the
 * paired centrals rely on it, so it is generated once and then reused.
 *
 * Primary storage is the Android Keystore, so the private key never exists in
 * app-readable memory. Where the Keystore key can't do ECDH we fall back to a key
 * held in SharedPreferences: less hardware isolation, but it actually
 * authenticates.
 */
class Keys(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("keys", Context.MODE_PRIVATE)
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private var cached: Pair<PrivateKey, ByteArray>? = null

    @Synchronized
    private fun loadOrCreate(): Pair<PrivateKey, ByteArray> {
        cached?.let { return it }
        // Once this flag is set the Keystore is never tried again, even on later launches, so the
        // identity stays the software key.
        if (prefs.getBoolean("software_key", false)) return software().also { cached = it }
        return try {
            keystore().also {
                // Don't trust the Keystore blindly: prove it can actually do ECDH.
                P256.ecdh(it.first, P256.encode(P256.generate().public))
                // The pair is cached only after the ECDH probe succeeds, so a Keystore key that
                // fails the probe is never handed out.
                cached = it
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Keystore ECDH unavailable, using a software key", t)
            // The fallback is recorded before the software key is created, so the next launch goes
            // straight to it rather than re-running the probe.
            prefs.edit().putBoolean("software_key", true).apply()
            software().also { cached = it }
        }
    }

    private fun keystore(): Pair<PrivateKey, ByteArray> {
        // The key is generated only when the alias is missing, so the same identity key is reused
        // on every later launch.
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_AGREE_KEY)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .build(),
                )
                generateKeyPair()
            }
        }
        val priv = ks.getKey(ALIAS, null) as PrivateKey
        val pub = ks.getCertificate(ALIAS).publicKey
        // Re-decode the certificate's public key through the default EC provider before encoding it.
        val std = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pub.encoded))
        return priv to P256.encode(std)
    }

    /** Fallback: an app-held P-256 key in SharedPreferences. Same key shape, no hardware KMS. */
    private fun software(): Pair<PrivateKey, ByteArray> {
        prefs.getString("sw_priv", null)?.let { b64 ->
            val spec = PKCS8EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP))
            val priv = KeyFactory.getInstance("EC").generatePrivate(spec)
            val pub = Base64.decode(prefs.getString("sw_pub", "")!!, Base64.NO_WRAP)
            return priv to pub
        }
        val kp = P256.generate()
        val pub = P256.encode(kp.public)
        // The private and public halves go into one edit, so both are written together.
        prefs.edit()
            .putString("sw_priv", Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .putString("sw_pub", Base64.encodeToString(pub, Base64.NO_WRAP))
            .apply()
        return kp.private to pub
    }

    /**
     * Both lazies call loadOrCreate, which caches its first result, so the private and public key
     * always come from the same pair.
     */
    val staticPrivate: PrivateKey by lazy { loadOrCreate().first }
    val staticPublic: ByteArray by lazy { loadOrCreate().second }

    /** A paired phone/computer identity (its static P-256 key) plus a human name and kind. */
    data class Central(val key: ByteArray, val name: String, val kind: String = "iphone") {
        /**
         * This Base64 form is also what saveList stores under "key", and centrals() decodes it
         * back.
         */
        val id: String get() = Base64.encodeToString(key, Base64.NO_WRAP)
    }

    /** All paired centrals. Empty = not yet paired. */
    @Synchronized
    fun centrals(): List<Central> {
        // Migrate the old single-central storage once.
        prefs.getString("central", null)?.let { b64 ->
            val name = prefs.getString("central_name", null) ?: "iPhone"
            // saveList replaces any existing "centrals" value, and the migrated entry gets the
            // default kind.
            prefs.edit().remove("central").remove("central_name").apply()
            saveList(listOf(Central(Base64.decode(b64, Base64.NO_WRAP), name)))
        }
        // A missing list parses as empty, which means not paired.
        val arr = JSONArray(prefs.getString("centrals", "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Central(Base64.decode(o.getString("key"), Base64.NO_WRAP),
                o.optString("name", "iPhone"),
                o.optString("kind", "iphone"))
        }
    }

    private fun saveList(list: List<Central>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("key", it.id).put("name", it.name).put("kind", it.kind))
        }
        prefs.edit().putString("centrals", arr.toString()).apply()
    }

    /** True if this identity has completed a pairing and may connect. */
    fun isKnown(key: ByteArray): Boolean = centrals().any { it.key.contentEquals(key) }

    fun central(key: ByteArray?): Central? = key?.let { k -> centrals().firstOrNull { it.key.contentEquals(k) } }

    @Synchronized
    fun addCentral(key: ByteArray, name: String, kind: String = "iphone") {
        // Re-adding a known key replaces its entry and moves it to the end of the list.
        val list = centrals().filter { !it.key.contentEquals(key) }
        saveList(list + Central(key, name, kind))
    }

    @Synchronized
    fun updateCentral(key: ByteArray, name: String, kind: String) {
        val list = centrals()
        // Nothing is written when the key isn't paired or when the name and kind are unchanged;
        // this never adds a central.
        if (list.none { it.key.contentEquals(key) && (it.name != name || it.kind != kind) }) return
        saveList(list.map { if (it.key.contentEquals(key)) Central(key, name, kind) else it })
    }

    @Synchronized
    fun removeCentral(key: ByteArray) = saveList(centrals().filter { !it.key.contentEquals(key) })

    // Raw serialized list.
    fun snapshot(): String? { centrals(); return prefs.getString("centrals", null) }

    fun restore(s: String?) {
        // Null clears the list, so centrals() then returns empty; a string is stored as-is and
        // parsed on the next centrals().
        prefs.edit().apply { if (s == null) remove("centrals") else putString("centrals", s) }.apply()
    }

    // True once at least one central is paired.
    fun isPaired(): Boolean = centrals().isNotEmpty()

    // Pairing window: the code carries the static key, a token, and a name, valid for 5 minutes.
    @Volatile private var pairingToken: ByteArray? = null
    /**
     * Zero means no window is open.
     */
    @Volatile var pairingExpiry: Long = 0L
        private set

    fun openPairing(): PairingCode {
        val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
        pairingToken = token
        // With a TTL of 300000 ms, a window opened at t expires at t + 300000.
        pairingExpiry = System.currentTimeMillis() + PAIRING_TTL_MS
        return PairingCode(staticPublic, token, deviceName())
    }

    /** Current pairing token if a pairing window is open and not expired, else null. */
    fun currentToken(): ByteArray? =
        pairingToken?.takeIf { System.currentTimeMillis() < pairingExpiry }

    fun closePairing() { pairingToken = null; pairingExpiry = 0 }

    /** Tokens of recently completed pairings, looked up per central key. */
    private val repeatPairing = PairingTokens(REPEAT_PAIR_MS)

    fun completePairing(centralKey: ByteArray) {
        // The token is recorded only if the window is still open; the window is closed either way.
        currentToken()?.let { repeatPairing.completed(it, centralKey) }
        closePairing()
    }

    fun tokenFor(centralKey: ByteArray): ByteArray? = repeatPairing.tokenFor(centralKey, currentToken())

    fun deviceName(): String =
        // Global "device_name" is the user-visible device name; fall back to the model.
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
            ?: Build.MODEL

    companion object {
        const val TAG = "Tether"
        const val ALIAS = "tether_static_p256"
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        const val PAIRING_TTL_MS = 5 * 60 * 1000L
        /**
         * 10 × 60 × 1000 = 600000 ms.
         */
        const val REPEAT_PAIR_MS = 10 * 60 * 1000L
    }
}
