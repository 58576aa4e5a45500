/*
 * Answers each screening request with a single response. An incoming call whose number is on the
 * blocklist is disallowed, rejected and not notified; outgoing calls and failed lookups pass.
 */
package app.tether.telecom

import android.telecom.Call
import android.telecom.CallScreeningService
import app.tether.PolTellApp

/**
 * CallScreeningService: the OS asks PolTell to allow or block calls before
 * they ring. Incoming calls from blocked numbers are rejected; everything
 * else is allowed.
 */
class TetherScreeningService : CallScreeningService() {
  override fun onScreenCall(details: Call.Details) {
    val num = details.handle?.schemeSpecificPart ?: ""
    // A blocked incoming caller is rejected before it rings and without a
    // notification, but the call is still kept in the call log. A failed
    // lookup counts as not blocked.
    val blocked = details.callDirection == Call.Details.DIRECTION_INCOMING && try {
      (application as PolTellApp).lists.isBlocked(num)
    } catch (_: Throwable) { false }
    if (blocked) android.util.Log.i("Tether", "screening: blocked caller rejected")
    // A response is sent on every path, allowed or blocked, and a call with no handle is checked
    // as an empty number.
    respondToCall(details, CallResponse.Builder()
      .setDisallowCall(blocked)
      .setRejectCall(blocked)
      .setSkipNotification(blocked)
      .setSkipCallLog(false)
      .build())
  }
}
