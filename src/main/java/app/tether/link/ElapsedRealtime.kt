package app.tether.link

import android.os.SystemClock

// Monotonic clock source for the hub's extensions.
typealias ElapsedRealtime = () -> Long

/**
 * Milliseconds since boot, counting sleep; unaffected by wall-clock changes.
 */
val elapsedRealtime: ElapsedRealtime = SystemClock::elapsedRealtime
