/*
 * Keeps a per-subscription cache of signal level, network label, service state and roaming, fed by
 * telephony callbacks, and builds JSON snapshots of the SIMs and the device from it. watch stores
 * the change hook, calls rewatch to register one callback per active subscription, and runs
 * rewatch again whenever the subscription list changes; rewatch also drops registrations and cache
 * entries for subscriptions that left. On API 31+ the callback is a TelephonyCallback, below that
 * a PhoneStateListener built on the main thread; both write the shared Radio objects in live and
 * fire onRadioChange only when a value differs. sims and status read live where an entry exists,
 * while resolveSub, accountFor and subFor map between requested subscriptions, system defaults and
 * call-capable accounts.
 */
package app.tether.data

import android.annotation.SuppressLint
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Live SIM and device state: SIM cards (signal, network class, carrier, number), default line,
 * Wi-Fi, battery and dialer role. Signal, network and service state are cached from per-SIM
 * telephony callbacks.
 */
class SimRepo(private val ctx: Context) {
    /**
     * Fetched once at construction; tm is the default-subscription manager, and per-SIM managers
     * are derived from it with createForSubscriptionId.
     */
    private val sm = ctx.getSystemService(SubscriptionManager::class.java)
    private val tm = ctx.getSystemService(TelephonyManager::class.java)
    private val telecom = ctx.getSystemService(TelecomManager::class.java)

    /** Called when signal, network or service state of a SIM changes. */
    var onRadioChange: (() -> Unit)? = null

    class Radio(
        @Volatile var level: Int = 0,
        @Volatile var net: String? = null,
        @Volatile var service: String = "in",
        @Volatile var roaming: Boolean = false,
    )
    /**
     * Keyed by subscription id; rewatch creates entries for active subscriptions and removes them
     * when a subscription leaves.
     */
    private val live = ConcurrentHashMap<Int, Radio>()
    /**
     * Holds the per-SIM manager together with the registered object, so unregister can use the
     * same pair; a present key makes rewatch skip that subscription.
     */
    private val callbacks = ConcurrentHashMap<Int, Pair<TelephonyManager, Any>>()

    /** Thread on which subscription and telephony callbacks are delivered. */
    private val watchExec = Executors.newSingleThreadExecutor { Thread(it, "sim-watch") }

    /** Subscribe to radio changes for every active SIM; re-subscribe when the SIM set changes. */
    @Suppress("DEPRECATION")
    fun watch(onChange: () -> Unit) {
        // Set before rewatch so callbacks fired by the first registrations already reach the hook.
        onRadioChange = onChange
        // The first pass runs on the calling thread; later passes are triggered by subscription
        // changes.
        rewatch()
        // A failure to add the subscription listener is swallowed; the registrations from the
        // first rewatch stay in place.
        runCatching {
            if (Build.VERSION.SDK_INT >= 30) {
                // The executor overload delivers subscription changes on the same sim-watch thread
                // that receives telephony callbacks.
                sm.addOnSubscriptionsChangedListener(watchExec,
                    object : SubscriptionManager.OnSubscriptionsChangedListener() {
                        override fun onSubscriptionsChanged() = rewatch()
                    })
            } else {
                // Registered from the main thread; changes are handed to the watcher thread.
                android.os.Handler(Looper.getMainLooper()).post {
                    runCatching {
                        sm.addOnSubscriptionsChangedListener(
                            object : SubscriptionManager.OnSubscriptionsChangedListener() {
                                override fun onSubscriptionsChanged() {
                                    // Running rewatch off the main thread means legacyListener
                                    // takes its post-and-wait path instead of building the
                                    // listener directly.
                                    watchExec.execute { rewatch() }
                                }
                            })
                    }
                }
            }
        }
    }

    /**
     * Brings the registered callbacks in line with the active subscriptions. If the list query
     * throws or returns null, subs is empty and every existing registration is removed.
     */
    private fun rewatch() {
        val subs = runCatching { sm.activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList() }
            .getOrDefault(emptyList())
        // Removing through the entry set removes from the map itself; for a departed subscription
        // the callback is unregistered (errors ignored) and its cached Radio is dropped.
        callbacks.entries.removeAll { (sub, reg) ->
            if (sub in subs) false
            else { runCatching { unregister(reg.first, reg.second) }; live.remove(sub); true }
        }
        for (sub in subs) {
            // Already watched subscriptions are left alone, so repeated passes never register
            // twice.
            if (callbacks.containsKey(sub)) continue
            val t = tm.createForSubscriptionId(sub)
            // getOrPut reuses a Radio that is still cached; the callback writes to this same
            // object, which sims() reads.
            val r = live.getOrPut(sub) { Radio() }
            // On failure nothing is put into callbacks, so the next rewatch tries again; the live
            // entry keeps its default values meanwhile.
            runCatching {
                val cb: Any = if (Build.VERSION.SDK_INT >= 31) {
                    val c = modernCallback(r)
                    registerModern(t, c)
                    c
                } else {
                    legacyListener(t, r).also { listen(t, it) }
                }
                callbacks[sub] = t to cb
            }.onFailure {
                Log.w("Tether", "SIM $sub: cannot watch signal: ${it.message}")
            }
        }
    }

    /**
     * callbacks holds Any, so the cast only succeeds for the object modernCallback built.
     */
    private fun registerModern(t: TelephonyManager, cb: Any) {
        t.registerTelephonyCallback(watchExec, cb as TelephonyCallback)
    }

    /**
     * Each handler writes only its own field and notifies only on a real change: a level going
     * from 3 to 3 is silent, from 3 to 2 fires onRadioChange.
     */
    private fun modernCallback(r: Radio): Any = object : TelephonyCallback(),
        TelephonyCallback.SignalStrengthsListener,
        TelephonyCallback.DisplayInfoListener,
        TelephonyCallback.ServiceStateListener {
        override fun onSignalStrengthsChanged(ss: android.telephony.SignalStrength) {
            if (r.level != ss.level) { r.level = ss.level; onRadioChange?.invoke() }
        }
        override fun onDisplayInfoChanged(d: TelephonyDisplayInfo) {
            // The override type is checked before the base type, so LTE reported with an NR
            // non-standalone override is labelled "5G".
            @Suppress("DEPRECATION")
            val n = netLabel(d.networkType, d.overrideNetworkType)
            if (r.net != n) { r.net = n; onRadioChange?.invoke() }
        }
        override fun onServiceStateChanged(st: android.telephony.ServiceState) = applyService(r, st)
    }

    /** Any other state still counts as "in" while a packet-data registration exists. */
    private fun serviceLabel(st: android.telephony.ServiceState): String = when (st.state) {
        android.telephony.ServiceState.STATE_IN_SERVICE -> "in"
        android.telephony.ServiceState.STATE_EMERGENCY_ONLY -> "emergency"
        android.telephony.ServiceState.STATE_POWER_OFF -> "off"
        else -> if (Build.VERSION.SDK_INT >= 30) {
            @Suppress("DEPRECATION")
            if (st.networkRegistrationInfoList.any {
                    it.isRegistered &&
                        (it.domain and android.telephony.NetworkRegistrationInfo.DOMAIN_PS) != 0
                }) "in" else "none"
        } else "none"
    }

    /**
     * Fires at most one notification even when service label and roaming change together.
     */
    private fun applyService(r: Radio, st: android.telephony.ServiceState) {
        val svc = serviceLabel(st)
        if (r.service != svc || r.roaming != st.roaming) {
            r.service = svc; @Suppress("DEPRECATION") r.roaming = st.roaming; onRadioChange?.invoke()
        }
    }

    @Suppress("DEPRECATION")
    private fun listen(t: TelephonyManager, l: Any) {
        // The display-info flag is added only on API 30+, where LegacyListener30 handles it; below
        // that the label is read in onServiceStateChanged.
        val flags = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or PhoneStateListener.LISTEN_SERVICE_STATE
        t.listen(l as PhoneStateListener, if (Build.VERSION.SDK_INT >= 30) flags or PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED else flags)
    }

    /**
     * PhoneStateListener binds to the looper of the thread that creates it, so listeners are
     * created on the main thread.
     */
    @Suppress("DEPRECATION")
    private fun legacyListenerMake(t: TelephonyManager, r: Radio) =
        if (Build.VERSION.SDK_INT >= 30) LegacyListener30(t, r) else LegacyListener(t, r)

    /**
     * Called on the main thread it builds the listener directly; otherwise it posts to the main
     * thread and blocks up to 2 seconds. A timeout throws, which rewatch turns into a log line and
     * no registration.
     */
    private fun legacyListener(t: TelephonyManager, r: Radio): Any {
        if (Looper.myLooper() == Looper.getMainLooper()) return legacyListenerMake(t, r)
        val box = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        android.os.Handler(Looper.getMainLooper()).post {
            // finally releases the latch even when construction throws, in which case box stays
            // null and the "listener not created" error follows.
            try { box.set(legacyListenerMake(t, r)) } finally { latch.countDown() }
        }
        if (!latch.await(2, TimeUnit.SECONDS)) error("main thread busy")
        return box.get() ?: error("listener not created")
    }

    /**
     * inner so the handlers can reach onRadioChange and applyService of this repository.
     */
    private open inner class LegacyListener(val t: TelephonyManager, val r: Radio) : PhoneStateListener() {
        @Suppress("DEPRECATION")
        override fun onSignalStrengthsChanged(ss: android.telephony.SignalStrength) {
            if (r.level != ss.level) { r.level = ss.level; onRadioChange?.invoke() }
        }
        @Suppress("DEPRECATION")
        override fun onServiceStateChanged(st: android.telephony.ServiceState) {
            applyService(r, st)
            // Before API 30 there is no display-info callback; read the data network type
            // on service change instead.
            if (Build.VERSION.SDK_INT < 30) {
                // An override of 0 matches none of the override branches, so the label comes from
                // the data network type alone; a failed read yields null, which clears the label.
                val n = runCatching { netLabel(t.dataNetworkType, 0) }.getOrNull()
                if (r.net != n) { r.net = n; onRadioChange?.invoke() }
            }
        }
    }

    /**
     * Inherits onServiceStateChanged, whose API <30 branch is skipped here, so the label comes
     * only from display info.
     */
    private inner class LegacyListener30(t: TelephonyManager, r: Radio) : LegacyListener(t, r) {
        @Suppress("DEPRECATION")
        override fun onDisplayInfoChanged(d: TelephonyDisplayInfo) {
            val n = netLabel(d.networkType, d.overrideNetworkType)
            if (r.net != n) { r.net = n; onRadioChange?.invoke() }
        }
    }

    /**
     * Must take the same API branch as registration; a mismatched object fails the cast, which
     * rewatch catches.
     */
    private fun unregister(t: TelephonyManager, l: Any) {
        if (Build.VERSION.SDK_INT >= 31) t.unregisterTelephonyCallback(l as TelephonyCallback)
        else @Suppress("DEPRECATION") t.listen(l as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    @Suppress("DEPRECATION")
    fun netLabel(type: Int, override: Int): String? = when (override) {
        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO,
        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA -> "LTE+"
        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA,
        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> "5G"
        else -> when (type) {
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> "LTE"
            TelephonyManager.NETWORK_TYPE_HSPAP -> "H+"
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA -> "H"
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
            TelephonyManager.NETWORK_TYPE_EDGE -> "E"
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            else -> null
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun sims(): List<JSONObject> = try {
        // A null subscription list gives an empty result. A SecurityException anywhere yields an
        // empty list, while other exceptions reach the caller.
        sm.activeSubscriptionInfoList.orEmpty().map { info ->
            val t = tm.createForSubscriptionId(info.subscriptionId)
            JSONObject()
                .put("slot", info.simSlotIndex)
                .put("sub", info.subscriptionId)
                .put("name", info.displayName?.toString() ?: "SIM ${info.simSlotIndex + 1}")
                .put("carrier", t.networkOperatorName?.ifBlank { null }
                    ?: info.carrierName?.toString() ?: "")
                .apply { country(t)?.let { put("country", it) } }
                .put("signal", live[info.subscriptionId]?.level ?: t.signalStrength?.level ?: 0)
                .apply {
                    // net, service and roaming come only from the cache, so a SIM not yet watched
                    // has none of these keys.
                    live[info.subscriptionId]?.let { r ->
                        r.net?.let { put("net", it) }
                        put("service", r.service)
                        put("roaming", r.roaming)
                    }
                }
                .apply { runCatching { phoneNumber(info).ifBlank { null }?.let { put("number", it) } } }
        }
    } catch (e: SecurityException) {
        emptyList()
    }

    /**
     * SIM country first, then network country, lower-cased; any exception gives null and sims()
     * omits "country".
     */
    @SuppressLint("MissingPermission")
    private fun country(t: TelephonyManager): String? = runCatching {
        (t.simCountryIso?.takeIf { it.isNotBlank() } ?: t.networkCountryIso?.takeIf { it.isNotBlank() })
            ?.lowercase()
    }.getOrNull()

    /** Subscription id for an intent account id; numeric ids are accepted too. */
    fun subForAccountId(id: String?): Int? {
        if (id == null) return null
        // A numeric id strictly between 0 and 100000 is returned as a subscription id without
        // checking it is active; "3" gives 3, while "0" goes on to the ICCID lookup.
        id.toIntOrNull()?.takeIf { it > 0 && it < 100_000 }?.let { return it }
        // Otherwise the id is matched against the ICCIDs of active subscriptions; no match or an
        // error gives null.
        return runCatching {
            sm.activeSubscriptionInfoList?.firstOrNull { it.iccId == id }?.subscriptionId
        }.getOrNull()
    }

    /**
     * sub wins if still active, else the system SMS (or voice) default, else the first active
     * subscription.
     */
    fun resolveSub(sub: Int?, forSms: Boolean): Int? {
        // A failed query counts as no active subscriptions.
        val active = runCatching { sm.activeSubscriptionInfoList?.map { it.subscriptionId }.orEmpty() }
            .getOrDefault(emptyList())
        sub?.takeIf { it in active }?.let { return it }
        val def = if (forSms) SubscriptionManager.getDefaultSmsSubscriptionId()
            else SubscriptionManager.getDefaultVoiceSubscriptionId()
        // Example: sub 5 inactive, forSms, default SMS subscription 2 active gives 2. With nothing
        // active the requested sub is returned unchanged, even if null.
        return def.takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID && it in active }
            ?: active.firstOrNull() ?: sub
    }

    /** Phone number of an active subscription; empty when unknown. */
    @SuppressLint("MissingPermission")
    private fun phoneNumber(info: android.telephony.SubscriptionInfo): String =
        if (Build.VERSION.SDK_INT >= 33) sm.getPhoneNumber(info.subscriptionId)
        else @Suppress("DEPRECATION") (info.number ?: "")

    @SuppressLint("MissingPermission")
    private fun subIdOf(h: PhoneAccountHandle): Int {
        // API 30+ asks TelephonyManager; earlier versions match the handle id against ICCIDs, then
        // accept the only active subscription if there is exactly one, else -1.
        if (Build.VERSION.SDK_INT >= 30) return tm.getSubscriptionId(h)
        val list = sm.activeSubscriptionInfoList ?: return -1
        return list.firstOrNull { it.iccId == h.id }?.subscriptionId
            ?: list.singleOrNull()?.subscriptionId ?: -1
    }

    /** PhoneAccountHandle for the default or given subscription, when one is available. */
    fun accountFor(sub: Int?): PhoneAccountHandle? {
        // Resolves with the voice default, then picks the first call-capable account mapping to
        // that subscription; any error gives null.
        val s = resolveSub(sub, forSms = false) ?: return null
        return runCatching {
            telecom.callCapablePhoneAccounts.firstOrNull { subIdOf(it) == s }
        }.getOrNull()
    }

    /** Subscription id behind a call-capable account. */
    fun subFor(handle: PhoneAccountHandle?): Int? {
        if (handle == null) return null
        return runCatching {
            subIdOf(handle).takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
        }.getOrNull()
    }

    fun status(helper: JSONObject): JSONObject {
        // Passing a null receiver reads the sticky battery broadcast without registering anything.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Scale is floored at 1 so it can't divide by zero; level 45 of scale 50 gives 90. No
        // broadcast gives 0.
        val level = bat?.let { it.getIntExtra("level", 0) * 100 / max(1, it.getIntExtra("scale", 100)) } ?: 0
        val plugged = (bat?.getIntExtra("plugged", 0) ?: 0) != 0
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // False when there is no active network or it lacks a Wi-Fi transport.
        val wifi = cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val defaults = SubscriptionManager.getDefaultVoiceSubscriptionId()
            .takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }

        // helper is embedded as given; the device name setting falls back to Build.MODEL, and
        // "defaultSub" is left out when no valid voice default exists.
        return JSONObject()
            .put("device", Settings.Global.getString(ctx.contentResolver, "device_name") ?: Build.MODEL)
            .put("battery", level)
            .put("charging", plugged)
            .put("sims", JSONArray(sims()))
            .apply { defaults?.let { put("defaultSub", it) } }
            .put("dialer", isDialer())
            .put("helper", helper)
            .put("wifi", wifi)
            .put("adbWifi", Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1)
    }

    /**
     * True when this app holds the dialer role.
     */
    fun isDialer(): Boolean =
        ctx.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_DIALER)
}
