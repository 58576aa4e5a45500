package app.tether.ui

import app.tether.helper.MicPath

/**
 * Precedence matters: Bluetooth off outranks a live connection, and a live connection outranks
 * being unpaired.
 */
fun linkStatus(bluetoothOn: Boolean?, connected: Boolean, paired: Boolean): LinkStatus =
    when {
        // Only an explicit false counts as off; null (state unknown) falls through to the other
        // checks.
        bluetoothOn == false -> LinkStatus.BLUETOOTH_OFF
        connected -> LinkStatus.CONNECTED
        !paired -> LinkStatus.UNPAIRED
        else -> LinkStatus.WAITING
    }

/** Seconds left on the pairing QR, rounded up; 0 once it has expired. */
fun qrSecondsLeft(until: Long, now: Long): Int =
    if (until <= now) 0 else ((until - now + 999) / 1000).toInt()

/** The QR is shown only while a token exists and time is left on it. */
fun qrVisible(until: Long, now: Long, hasToken: Boolean): Boolean =
    hasToken && qrSecondsLeft(until, now) > 0

/** "method · capture" while the helper runs, null otherwise. */
fun helperDetail(running: Boolean, method: String, capture: String): String? =
    if (!running) null else if (capture.isEmpty()) method else "$method · $capture"

/** One line per selftest method: a check or cross mark, its name and its note. */
fun selftestLines(methods: List<Triple<String, Boolean, String>>): String =
    methods.joinToString("\n") { (name, ok, note) ->
        "${if (ok) "✓" else "✗"} $name  $note"
    }

fun micHint(
    setting: MicPath.Setting, sdk: Int,
    callRedirectUsable: Boolean?,   // CALL_REDIRECT memory; null = unknown
    screeningUsable: Boolean?,      // CALL_SCREENING memory; null = unknown
    mutingBreaksUplink: Boolean,
): MicHint {
    // AUTO needs API 33, and at least one redirect path not known to fail.
    val redirectNeverworked = sdk < 33 ||
        (callRedirectUsable == false && screeningUsable != true)
    // Unavailable is tested before AUTO, and blocked before MUTE_ON. For example, sdk 33 with
    // redirect false and screening unknown gives AUTO_UNAVAILABLE, while screening true gives
    // AUTO.
    return when {
        setting == MicPath.Setting.AUTO && redirectNeverworked -> MicHint.AUTO_UNAVAILABLE
        setting == MicPath.Setting.AUTO -> MicHint.AUTO
        setting == MicPath.Setting.MUTE && mutingBreaksUplink -> MicHint.MUTE_BLOCKED
        setting == MicPath.Setting.MUTE -> MicHint.MUTE_ON
        else -> MicHint.OPEN
    }
}

/** What the link card says, in precedence order (see [linkStatus]). */
enum class LinkStatus { BLUETOOTH_OFF, CONNECTED, UNPAIRED, WAITING }

/** A paired central, and whether a live link carries it now. */
class DeviceRow(val name: String, val key: ByteArray, val live: Boolean)

/** One snapshot of the main screen, built by [MainViewModel.state]. */
data class MainUiState(
    val link: LinkStatus,
    val transport: String?,
    val devices: List<DeviceRow>,
    val qrSeconds: Int,
    val setup: List<SetupStep>,
    val tcpAdb: Boolean,
    val tcpAdbPort: Int,
    val audioLevel: String,
    val helperRunning: Boolean,
    val helperDetail: String?,
    val mic: MicSection?,
    val selftest: String?,
    val selftestChosen: String,
)
