/*
 * Stand-in for the part of Telecom that Robolectric lacks: the test line's connections, which
 * TestConnectionService makes when a call rings in or is placed on its account, and the calls
 * placed on the SIM's account (SimLine, the carrier's line), are handed to TetherInCallService as
 * android.telecom.Calls through the InCallService's own binder, and their state is followed both
 * ways (connection changes, watched, update the Call; the in-call service's answer, reject,
 * disconnect, hold, DTMF, mute and route reach the connection). Installed by
 * robolectric.properties; Hosts.install binds the in-call service and registers the SIM's account.
 */
package app.tether.host

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import app.tether.telecom.TestConnectionService
import app.tether.telecom.TetherInCallService
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

@Implements(TelecomManager::class)
class TelecomShadow : ShadowTelecomManager() {
    @Implementation
    override fun addNewIncomingCall(handle: PhoneAccountHandle, extras: Bundle?) {
        super.addNewIncomingCall(handle, extras)
        val record = lastIncomingCall
        // Telecom answers on its own thread; here, the main one.
        if (isTestLine(handle)) main.post { ownLine(); allowIncomingCall(record)?.let { InCall.add(it, handle, Call.Details.DIRECTION_INCOMING) } }
    }

    @Implementation
    override fun placeCall(address: Uri, extras: Bundle?) {
        // A call placed on no account goes out on the default SIM line.
        val placed = Bundle(extras ?: Bundle())
        if (!placed.containsKey(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)) placed.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, SimLine.HANDLE)
        super.placeCall(address, placed)
        val handle = placed.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java)!!
        val record = lastOutgoingCall
        if (isTestLine(handle) || handle == SimLine.HANDLE) main.post { ownLine(); allowOutgoingCall(record)?.let { InCall.add(it, handle, Call.Details.DIRECTION_OUTGOING) } }
    }

    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    /** The shadow would serve every call with the first ConnectionService it made; cleared, it makes the call's own account's. */
    private fun ownLine() = setConnectionService(null)

    private fun isTestLine(h: PhoneAccountHandle) = h == TestConnectionService.handle(RuntimeEnvironment.getApplication())

    /** The carrier's line behind the SIM's phone account: the far end picks up after about a second. */
    class SimLine : ConnectionService() {
        override fun onCreateOutgoingConnection(manager: PhoneAccountHandle?, request: ConnectionRequest): Connection = object : Connection() {
            override fun onHold() = setOnHold()
            override fun onUnhold() = setActive()
            override fun onPlayDtmfTone(c: Char) { android.util.Log.i("SimLine", "DTMF $c") }
            override fun onDisconnect() { setDisconnected(DisconnectCause(DisconnectCause.LOCAL)); destroy() }
            override fun onAbort() = onDisconnect()
        }.apply {
            setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
            connectionCapabilities = Connection.CAPABILITY_HOLD or Connection.CAPABILITY_SUPPORT_HOLD or Connection.CAPABILITY_MUTE
            setDialing()
            android.os.Handler(mainLooper).postDelayed({ if (state == Connection.STATE_DIALING) setActive() }, 1000)
        }

        companion object {
            val HANDLE = PhoneAccountHandle(android.content.ComponentName("com.android.phone", SimLine::class.java.name), "1")
        }
    }

    /** The in-call side: one bound TetherInCallService and the calls handed to it. */
    object InCall {
        private var service: IInCallService? = null
        private val calls = ConcurrentHashMap<String, Connection>()
        private val handles = ConcurrentHashMap<String, Pair<PhoneAccountHandle, Int>>()
        private val since = ConcurrentHashMap<String, Long>()
        private var audio = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, ROUTES)
        private var next = 0

        /** Binds the in-call service as Telecom does for the default dialer. */
        fun bind(ctx: Context) {
            calls.clear(); handles.clear(); since.clear()
            audio = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, ROUTES)
            val svc = Robolectric.buildService(TetherInCallService::class.java).create().get()
            service = IInCallService.Stub.asInterface(svc.onBind(Intent(InCallService.SERVICE_INTERFACE))).also {
                it.setInCallAdapter(adapter())
            }
        }

        fun add(c: Connection, handle: PhoneAccountHandle, direction: Int) {
            val s = service ?: return
            val id = "TC@${next++}"
            calls[id] = c; handles[id] = handle to direction
            s.addCall(parcel(id))
            // The connection's state is followed until it disconnects.
            Thread({
                var seen = -1
                while (calls[id] === c) {
                    if (c.state != seen) { seen = c.state; update(id) }
                    Thread.sleep(5)
                }
            }, "telecom-$id").apply { isDaemon = true }.start()
        }

        private fun update(id: String) {
            val c = calls[id] ?: return
            if (c.state == Connection.STATE_ACTIVE) since.putIfAbsent(id, System.currentTimeMillis())
            service?.updateCall(parcel(id))
            if (c.state == Connection.STATE_DISCONNECTED) { calls.remove(id); handles.remove(id); since.remove(id) }
        }

        private fun parcel(id: String): ParcelableCall {
            val c = calls.getValue(id)
            val (handle, direction) = handles.getValue(id)
            val state = when (c.state) {
                Connection.STATE_RINGING -> Call.STATE_RINGING
                Connection.STATE_DIALING -> Call.STATE_DIALING
                Connection.STATE_ACTIVE -> Call.STATE_ACTIVE
                Connection.STATE_HOLDING -> Call.STATE_HOLDING
                Connection.STATE_DISCONNECTED -> Call.STATE_DISCONNECTED
                Connection.STATE_PULLING_CALL -> Call.STATE_PULLING_CALL
                else -> Call.STATE_NEW
            }
            return ParcelableCall.ParcelableCallBuilder()
                .setId(id).setState(state)
                .setHandle(c.address).setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setCallerDisplayName(c.callerDisplayName).setCallerDisplayNamePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setAccountHandle(handle).setCallDirection(direction)
                .setCapabilities(c.connectionCapabilities and CAPABILITIES)
                .setProperties(if (c.connectionProperties and Connection.PROPERTY_SELF_MANAGED != 0) Call.Details.PROPERTY_SELF_MANAGED else 0)
                .setConnectTimeMillis(since[id] ?: 0).setCreationTimeMillis(System.currentTimeMillis())
                .setDisconnectCause(c.disconnectCause ?: DisconnectCause(DisconnectCause.UNKNOWN))
                .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
                .setSupportedAudioRoutes(ROUTES).setExtras(Bundle()).setIntentExtras(Bundle())
                .createParcelableCall()
        }

        /** Telecom's side of the in-call service's requests. */
        private fun adapter(): IInCallAdapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader,
            arrayOf(IInCallAdapter::class.java)) { _, m, args ->
            val c = (args?.firstOrNull() as? String)?.let { calls[it] }
            when (m.name) {
                "answerCall" -> c?.onAnswer()
                "rejectCall", "rejectCallWithReason" -> c?.onReject()
                "disconnectCall" -> c?.onDisconnect()
                "holdCall" -> c?.onHold()
                "unholdCall" -> c?.onUnhold()
                "playDtmfTone" -> c?.onPlayDtmfTone(args!![1] as Char)
                "stopDtmfTone" -> c?.onStopDtmfTone()
                "mute" -> audioState(CallAudioState(args!![0] as Boolean, audio.route, ROUTES))
                "setAudioRoute" -> audioState(CallAudioState(audio.isMuted, args!![0] as Int, ROUTES))
                "asBinder" -> return@newProxyInstance android.os.Binder()
            }
            null
        } as IInCallAdapter

        private fun audioState(s: CallAudioState) { audio = s; service?.onCallAudioStateChanged(s) }

        private const val CAPABILITIES = Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD or Call.Details.CAPABILITY_MUTE
        private const val ROUTES = CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER or CallAudioState.ROUTE_WIRED_HEADSET
    }
}
