package app.tether.ext

import app.tether.PolTellApp
import app.tether.core.ext.EchoExtension
import app.tether.core.ext.TetherExtension

/** The phone binary's extensions — compiled into this build only. Add your own extension
 *  classes and list them here. */
fun phoneExtensions(@Suppress("UNUSED_PARAMETER") app: PolTellApp): List<TetherExtension> = listOf(
    // Self-test channel that proves the extension plumbing works over a live connection.
    EchoExtension(),
)
