/*
 * Runs a self-managed test phone line. register publishes a PhoneAccount for this service, and
 * ringIn and dialOut ask TelecomManager to start calls on it. Telecom then calls
 * onCreateIncomingConnection or onCreateOutgoingConnection, which build a FakeConnection. The
 * volatile current field holds the newest connection, so endCurrent can hang it up from outside.
 * finish clears current only if it still points at the finishing connection. Both entry points
 * register the account first, because Telecom needs it before it routes a call here.
 */
package app.tether.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * A fake self-managed line for exercising call handling without the SIM stack.
 * An incoming fake call rings, dialling a +1000000000x test number places a
 * fake outgoing call that connects after a short delay, and answering, holding
 * and ending all drive a single in-memory fake line.
 */
class TestConnectionService : ConnectionService() {
  class FakeConnection : Connection() {
    init {
      connectionProperties = PROPERTY_SELF_MANAGED
      // Hold and mute capabilities let the in-call UI offer those controls; onHold and onUnhold
      // only switch the connection state.
      connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
      audioModeIsVoip = true
    }
    override fun onAnswer() = setActive()
    override fun onReject() = finish(DisconnectCause.REJECTED)
    override fun onDisconnect() = finish(DisconnectCause.LOCAL)
    override fun onAbort() = finish(DisconnectCause.CANCELED)
    override fun onHold() = setOnHold()
    override fun onUnhold() = setActive()
    override fun onPlayDtmfTone(c: Char) {
      Log.i("Tether", "fake line DTMF $c")
    }
    fun finish(cause: Int) {
      setDisconnected(DisconnectCause(cause)); destroy()
      // The identity check keeps a newer connection that has replaced this one in current from
      // being cleared.
      if (current === this) current = null
    }
  }

  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ): Connection {
    // The number is read from the top-level extras first, then from the nested incoming-call
    // bundle that ringIn fills, then a default is used.
    val num = request.extras?.getString("num")
      ?: request.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)?.getString("num")
      ?: "5550100"
    val c = FakeConnection()
    c.setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, num, null),
      TelecomManager.PRESENTATION_ALLOWED)
    c.setCallerDisplayName("Tether test", TelecomManager.PRESENTATION_ALLOWED)
    c.setRinging()
    // A new call replaces current without ending the previous one.
    current = c
    return c
  }

  override fun onCreateOutgoingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ): Connection {
    val c = FakeConnection()
    c.setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
    c.setDialing()
    current = c
    // Hold DIALING briefly, then connect.
    Handler(mainLooper).postDelayed({ c.setActive() }, 1500)
    return c
  }

  companion object {
    const val ID = "tether-test"
    @Volatile var current: FakeConnection? = null

    fun handle(ctx: Context) =
      PhoneAccountHandle(ComponentName(ctx, TestConnectionService::class.java), ID)

    fun register(ctx: Context) {
      val acct = PhoneAccount.builder(handle(ctx), "Tether test line")
        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
        .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
        .build()
      ctx.getSystemService(TelecomManager::class.java).registerPhoneAccount(acct)
    }

    fun ringIn(ctx: Context, num: String) {
      register(ctx)
      val extras = Bundle()
      // The number goes inside EXTRA_INCOMING_CALL_EXTRAS, which Telecom passes back in the
      // ConnectionRequest extras read in onCreateIncomingConnection.
      extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, Bundle().also { it.putString("num", num) })
      ctx.getSystemService(TelecomManager::class.java).addNewIncomingCall(handle(ctx), extras)
    }

    /** Only +1000000000x (x from 1 to 9) may be dialled on the fake line. */
    fun dialable(num: String) = Regex("""\+1000000000[1-9]""").matches(num)

    /** End the current fake line as a remote hang-up. */
    fun endCurrent() = current?.finish(DisconnectCause.REMOTE)

    fun dialOut(ctx: Context, num: String) {
      // +10000000005 passes, while +10000000000 throws IllegalArgumentException before anything is
      // registered or placed.
      require(dialable(num)) { "test numbers +1000000000x only" }
      register(ctx)
      val extras = Bundle()
      // The account handle in the extras makes Telecom route the call to this service instead of
      // the SIM.
      extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx))
      ctx.getSystemService(TelecomManager::class.java)
        .placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, num, null), extras)
    }
  }
}
