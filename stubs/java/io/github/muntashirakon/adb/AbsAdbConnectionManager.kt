/*
 * Stand-in for libadb-android's AbsAdbConnectionManager (the library is not served by Maven
 * Central): a client of this device's own adbd. Only the members the app calls.
 */
package io.github.muntashirakon.adb

import android.content.Context
import java.io.Closeable
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.concurrent.TimeUnit

abstract class AbsAdbConnectionManager : Closeable {
    private var api = 0
    private var timeoutMs = 10_000L

    abstract fun getPrivateKey(): PrivateKey
    abstract fun getCertificate(): Certificate
    abstract fun getDeviceName(): String

    fun setApi(api: Int) { this.api = api }
    fun setTimeout(timeout: Long, unit: TimeUnit) { timeoutMs = unit.toMillis(timeout) }

    val isConnected: Boolean get() = TODO(ISSUE)

    fun pair(host: String, port: Int, code: String): Boolean = TODO(ISSUE)
    fun autoConnect(ctx: Context, timeoutMs: Long): Boolean = TODO(ISSUE)
    fun connect(host: String, port: Int): Boolean = TODO(ISSUE)
    fun openStream(destination: String): AdbStream = TODO(ISSUE)
    override fun close(): Unit = TODO(ISSUE)

    private companion object {
        const val ISSUE = "Wireless ADB: pairing by notification, bootstrap, TCP adb, and the helper's launch"
    }
}
