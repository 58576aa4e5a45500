/*
 * Stand-in for libadb-android's AdbMdns: discovers an adbd service of one type and reports
 * its address and port.
 */
package io.github.muntashirakon.adb.android

import android.content.Context
import java.net.InetAddress

class AdbMdns(private val ctx: Context, private val type: String, private val found: (InetAddress?, Int) -> Unit) {
    fun start(): Unit = TODO("Wireless ADB: pairing by notification, bootstrap, TCP adb, and the helper's launch")
    fun stop() {}
}
