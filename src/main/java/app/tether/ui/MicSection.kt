/*
 * Holds the mic setting, its hint, and the helper's current path, mode and uplink.
 */
package app.tether.ui

import app.tether.helper.MicPath

data class MicSection(
    val setting: MicPath.Setting, val hint: MicHint,
    val nowPath: String, val nowMode: String, val uplink: String,
)
