/*
 * Maps three ringer-mode names to and from AudioManager constants, reads the current mode back as
 * a name and applies a requested one. set relies on parse to reject unknown names and on mode() to
 * confirm the change, returning an error string or null instead of throwing.
 */
package app.tether.telecom

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager

/**
 * Controls the phone's ringer mode (silent/vibrate/normal) through
 * AudioManager, and reports whether Do Not Disturb access has been granted.
 */
class RingerControl(private val ctx: Context) {

  /** Current ringer mode: silent, vibrate or normal. */
  fun mode(): String = when (ctx.getSystemService(AudioManager::class.java).ringerMode) {
    // Any value other than silent or vibrate reads as normal, so mode() only ever returns a name
    // in modes.
    AudioManager.RINGER_MODE_SILENT -> "silent"
    AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
    else -> "normal"
  }

  /** Has Do Not Disturb (policy) access been granted? */
  fun dndAccess(): Boolean =
    ctx.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted

  /**
   * Set the ringer mode, returning null on success or an error message.
   * The change is verified by reading back so a silently-ignored change
   * surfaces as an error.
   */
  fun set(mode: String?): String? {
    val target = parse(mode) ?: return "Unknown ringer mode"
    return try {
      ctx.getSystemService(AudioManager::class.java).setRingerMode(target)
      // Compares names: after asking for vibrate, a read-back of normal yields the message below.
      if (mode() != mode)
        "Android did not change the ringer (Do Not Disturb access may be needed)"
      else null
    } catch (_: SecurityException) {
      "Do Not Disturb access is needed for $mode: allow PolTell in Settings > " +
        "Notifications > Do Not Disturb on the Android phone"
    } catch (t: Throwable) {
      // Failures with no message fall back to the exception's class name.
      t.message ?: t.javaClass.simpleName
    }
  }

  companion object {
    val modes = listOf("normal", "vibrate", "silent")

    fun parse(s: String?): Int? = when (s) {
      "normal" -> AudioManager.RINGER_MODE_NORMAL
      "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
      "silent" -> AudioManager.RINGER_MODE_SILENT
      else -> null
    }
  }
}
