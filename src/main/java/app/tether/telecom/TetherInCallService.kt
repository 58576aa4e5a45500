/*
 * Gives Telecom's calls a UI. Telecom passes each call to onCallAdded, which filters out other
 * apps' self-managed calls and blocked callers. The remaining calls are recorded with CallRegistry
 * and get a single ongoing call notification. A shared callback reposts that notification on every
 * state change. onCallRemoved unregisters the callback and cancels the notification once no calls
 * remain. CallRegistry.service points at the live instance between onCreate and onDestroy.
 */
package app.tether.telecom

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.InCallService
import app.tether.PolTellApp
import app.tether.R
import app.tether.ui.CallActivity

/**
 * InCallService bound by Telecom for calls. Registers the call lifecycle in
 * [CallRegistry], rejects blocked incoming callers, and posts a call
 * notification with Answer/Decline (or End) that opens the call UI.
 */
class TetherInCallService : InCallService() {
  override fun onCreate() { super.onCreate(); CallRegistry.service = this }
  /**
   * The field is cleared only if it still points at this instance, so a newer service already
   * stored there is kept.
   */
  override fun onDestroy() { if (CallRegistry.service === this) CallRegistry.service = null; super.onDestroy() }

  private val uiCallback = object : Call.Callback() {
    override fun onStateChanged(call: Call, state: Int) {
      // A disconnecting call does not repost the notification, so the cancel in onCallRemoved is
      // not undone.
      if (state == Call.STATE_DISCONNECTED) return
      showCallUi(call)
    }
  }

  override fun onCallAdded(call: Call) {
    val d = call.details
    // Self-managed calls are handled only when they belong to PolTell's own
    // account (the fake test line); other apps' self-managed calls are ignored.
    if (d.hasProperty(Call.Details.PROPERTY_SELF_MANAGED) &&
      d.accountHandle?.componentName?.packageName != packageName) return
    // Caller-ID blocklist, applied while the call is still new or ringing;
    // a failed lookup counts as not blocked.
    if (call.stateCompat() in setOf(Call.STATE_NEW, Call.STATE_RINGING) &&
      d.callDirection != Call.Details.DIRECTION_OUTGOING) {
      val blocked = try {
        (application as PolTellApp).lists.isBlocked(d.handle?.schemeSpecificPart ?: "")
      } catch (_: Throwable) { false }
      if (blocked) {
        android.util.Log.i("Tether", "blocked caller: rejected without ringing")
        // Returning here skips the callback and the notification, so a rejected call never shows
        // any call UI.
        call.reject(false, null)
        return
      }
    }
    android.util.Log.i("Tether", "call added state=${CallRegistry.stateName(call.stateCompat())} (${
      call.stateCompat()}) dir=${d.callDirection} handle=${d.handle != null}")
    CallRegistry.added(call)
    call.registerCallback(uiCallback)
    showCallUi(call)
  }

  override fun onCallRemoved(call: Call) {
    call.unregisterCallback(uiCallback)
    CallRegistry.removed(call)
    // All calls share the NOTIF_CALL id, so the last call shown owns the notification, and it
    // stays until the registry reports no active call.
    if (CallRegistry.active().isEmpty())
      getSystemService(NotificationManager::class.java).cancel(NOTIF_CALL)
  }

  private fun showCallUi(call: Call) {
    val info = CallRegistry.info(call)
    // Request code 1 is kept apart from the action codes 2 to 4, so this PendingIntent never
    // collides with an action's.
    val open = PendingIntent.getActivity(this, 1,
      Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE)
    val person = Person.Builder()
      .setName(info.name ?: info.num.ifEmpty { getString(R.string.unknown_caller) })
      .setImportant(true).build()
    val b = Notification.Builder(this, PolTellApp.CH_CALLS).setSmallIcon(R.drawable.ic_polltell)
      .setContentIntent(open).setFullScreenIntent(open, true)
      .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
    // CallStyle needs Android 12; older versions get a plain title, text and ordinary action
    // buttons.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      b.setStyle(if (info.state == "ringing")
        Notification.CallStyle.forIncomingCall(person, action("decline", info.cid, 2),
          action("answer", info.cid, 3))
      else Notification.CallStyle.forOngoingCall(person, action("end", info.cid, 4)))
    } else {
      b.setContentTitle(person.name).setContentText(getString(
        if (info.state == "ringing") R.string.call_incoming else R.string.call_ongoing))
      val acts = if (info.state == "ringing") listOf("decline" to 2, "answer" to 3)
        else listOf("end" to 4)
      acts.forEach { (a, code) ->
        b.addAction(Notification.Action.Builder(null,
          getString(when (a) { "decline" -> R.string.call_decline; "answer" -> R.string.call_answer; else -> R.string.call_end }),
          action(a, info.cid, code)).build())
      }
    }
    getSystemService(NotificationManager::class.java).notify(NOTIF_CALL, b.build())
  }

  /**
   * Intents that differ only in extras match the same PendingIntent, so FLAG_UPDATE_CURRENT swaps
   * in the current cid, while the separate codes keep decline, answer and end apart.
   */
  private fun action(a: String, cid: String, code: Int) = PendingIntent.getActivity(this, code,
    Intent(this, CallActivity::class.java).putExtra("action", a).putExtra("cid", cid)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  companion object { const val NOTIF_CALL = 20 }
}
