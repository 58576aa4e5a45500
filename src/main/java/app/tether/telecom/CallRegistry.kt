package app.tether.telecom

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import app.tether.PolTellApp
import app.tether.core.CallInfo
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide registry of live [Call]s + the actions the bridge exposes (answer/reject/end/
 * hold/dtmf/mute/speaker/dial). Calls are identified by a short cid; we keep a reverse map from call to cid.
 */
object CallRegistry {
    /**
     * Log tag shared by every call action and warning in this registry.
     */
    const val TAG = "Tether"
    @Volatile var service: TetherInCallService? = null
    lateinit var app: PolTellApp

    private val calls = ConcurrentHashMap<String, Call>()
    private val ids = ConcurrentHashMap<Call, String>()
    private val listeners = CopyOnWriteArrayList<(CallInfo) -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private val endedIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun addListener(l: (CallInfo) -> Unit) { listeners.add(l) }

    /**
     * A new call gets the first 8 hex characters of a random UUID as its cid. The reverse entry in
     * calls is written in the same step, so both maps stay in step.
     */
    fun cidOf(c: Call): String = ids.computeIfAbsent(c) {
        UUID.randomUUID().toString().substring(0, 8).also { calls[it] = c }
    }

    fun list(): List<CallInfo> = calls.values.map { info(it) }
    /** True when [cid] was placed via our registered test PhoneAccount (not the user's dialer). */
    fun isTestCall(ctx: Context, cid: String): Boolean =
        calls[cid]?.details?.accountHandle == TestConnectionService.handle(ctx)
    /** Raw live calls (for telecomCallId lookups). */
    fun active(): List<Call> = calls.values.toList()
    /** True when any call is connected. */
    fun hasActiveCall(): Boolean = calls.values.any { it.stateCompat() == Call.STATE_ACTIVE }
    /** True while any call needs routed audio (active, held, or an outgoing call being set up). */
    fun wantsAudio(): Boolean = calls.values.any { c ->
        when (c.stateCompat()) {
            Call.STATE_ACTIVE, Call.STATE_HOLDING -> true
            // An incoming call in these states does not need audio yet. Only an outgoing call
            // being set up does.
            Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_PULLING_CALL ->
                c.details.callDirection == Call.Details.DIRECTION_OUTGOING
            else -> false
        }
    }

    internal fun added(c: Call) { cidOf(c); c.registerCallback(callback); publish(c) }
    internal fun removed(c: Call) {
        c.unregisterCallback(callback)
        // A null result means the call was never registered or was already removed. Returning here
        // means listeners hear "ended" at most once per call.
        val cid = ids.remove(c) ?: return
        calls.remove(cid)
        // Remembered so that chooseCall never redirects a stale cid to some other call that is
        // still live.
        endedIds += cid
        // The cid is passed explicitly because the default cidOf(c) would now register the removed
        // call again under a fresh id.
        listeners.forEach { it(info(c, cid).copy(state = "ended")) }
    }

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = publish(call)
        override fun onDetailsChanged(call: Call, details: Call.Details) = publish(call)
    }
    private fun publish(c: Call) { val i = info(c); listeners.forEach { it(i) } }

    fun stateName(s: Int) = when (s) {
        Call.STATE_RINGING -> "ringing"; Call.STATE_ACTIVE -> "active"
        // DISCONNECTING is reported as ended as well, so clients stop offering actions before the
        // final state arrives.
        Call.STATE_HOLDING -> "holding"; Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> "ended"
        // Every other state, including new, falls through to "connecting".
        Call.STATE_DIALING, Call.STATE_PULLING_CALL -> "dialing"; else -> "connecting"
    }

    fun info(c: Call, cid: String = cidOf(c)): CallInfo {
        val d = c.details
        val num = d.handle?.schemeSpecificPart.orEmpty()
        val name = (if (Build.VERSION.SDK_INT >= 30) d.contactDisplayName else null)
            ?.takeIf { it.isNotBlank() } ?: d.callerDisplayName?.takeIf { it.isNotBlank() }
        // Anything not explicitly outgoing, including an unknown direction, is shown as incoming.
        val dir = if (d.callDirection == Call.Details.DIRECTION_OUTGOING) "out" else "in"
        @Suppress("DEPRECATION")
        val stateInt = c.stateCompat()
        val sim = app.sims.subFor(d.accountHandle)
        // connectTimeMillis is 0 until the call connects, which gives null here.
        val started = d.connectTimeMillis.takeIf { it > 0 }
        // Disconnect reason, if the platform reported a non-blank one.
        val cause = d.disconnectCause?.reason?.takeIf { it.isNotBlank() }
        return CallInfo(cid, num, name, stateName(stateInt), dir, sim, started, cause,
                        d.can(Call.Details.CAPABILITY_HOLD))
    }

    /** Accept a ringing call. True when the call exists. */
    fun answer(cid: String): Boolean {
        val c = calls[cid] ?: return false
        c.answer(VideoProfile.STATE_AUDIO_ONLY); return true
    }

    private fun callFor(cid: String): Call? {
        val call = chooseCall(cid, calls, endedIds)
        // This warning appears only when chooseCall fell back to the single live call for an id it
        // does not know.
        if (call != null && calls[cid] == null) Log.w(TAG, "call $cid unknown, using the only call")
        return call
    }

    /** Reject a ringing call, or hang up an active/dialing one. */
    fun reject(cid: String): Boolean {
        val c = callFor(cid) ?: return false
        // A ringing call is rejected without a text reply. Any other state is disconnected.
        if (c.stateCompat() == Call.STATE_RINGING) c.reject(false, null) else c.disconnect(); return true
    }
    /** Hang up by id: rejects a ringing call, disconnects any other, and logs the request. */
    fun end(cid: String): Boolean {
        val c = callFor(cid) ?: return false
        if (c.stateCompat() == Call.STATE_RINGING) c.reject(false, null) else c.disconnect()
        Log.i(TAG, "end requested for $cid (${stateName(c.stateCompat())})")
        return true
    }
    fun hold(cid: String, on: Boolean): Boolean {
        val c = calls[cid] ?: return false
        if (on) c.hold() else c.unhold(); return true
    }
    /**
     * One DTMF digit. Prefers the specified call, but if it's gone from the live map falls back
     * to the active call. Only 0-9, * and # are played.
     */
    fun dtmf(cid: String, digit: Char): Boolean {
        // The cid is resolved before the digit is checked, so an unknown call returns false even
        // for a valid digit.
        val c = calls[cid] ?: calls.values.firstOrNull { it.stateCompat() == Call.STATE_ACTIVE } ?: return false
        if ("0123456789*#".indexOf(digit) < 0) return false
        // The tone is stopped 180 ms later on the main looper, which gives a short fixed-length
        // beep per digit.
        c.playDtmfTone(digit); main.postDelayed({ c.stopDtmfTone() }, 180); return true
    }
    fun mute(on: Boolean): Boolean { val s = service ?: return false; s.setMuted(on); return true }
    /** Current mute state, as a fallback when the phone doesn't emit a mute control frame. */
    fun isMuted(): Boolean = service?.callAudioState?.isMuted ?: false
    fun speaker(on: Boolean): Boolean { val s = service ?: return false
        // The wired-or-earpiece route lets telecom use a plugged-in headset instead of forcing the
        // earpiece.
        s.setAudioRoute(if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE); return true }

    /**
     * Dial via a TelecomManager call. Returns null when handed to the telephony stack (or on a
     * dry run), else the platform's failure message. [dryRun] validates + names the SIM without ringing.
     */
    fun dial(ctx: Context, number: String, sub: Int?, dryRun: Boolean = false): String? {
        // Keeps digits and + * # ,; e.g. "+1 (555) 010-0000" becomes "+15550100000".
        val clean = number.filter { it.isDigit() || it in "+*#," }
        if (clean.isEmpty()) return "empty number"
        val extras = Bundle()
        // The selected SIM's PhoneAccountHandle routes the modem call through that line.
        app.sims.accountFor(sub)?.let { extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        // The dry run returns after SIM resolution, so a bad number still fails but nothing is
        // placed.
        if (dryRun) return null
        return try {
            val tm = ctx.getSystemService(TelecomManager::class.java)
            // Any throw from placeCall, such as a missing permission, is turned into its message.
            tm.placeCall(Uri.fromParts("tel", clean, null), extras); null
        } catch (t: Throwable) { t.message ?: t.javaClass.simpleName }
    }
}
