/*
 * Stand-in for libadb-android's AdbMdns: discovers an adbd service of one type and reports its
 * address and port. There is no mDNS here: the setting `adb.mdns.<type>` (a system property,
 * "host:port") points the discovery at the service.
 */
package io.github.muntashirakon.adb.android

import android.content.Context
import java.net.InetAddress

class AdbMdns(private val ctx: Context, private val type: String, private val found: (InetAddress?, Int) -> Unit) {
    @Volatile private var running = false

    fun start() {
        running = true
        Thread({
            // The service may appear a little later, as it does on the network.
            repeat(50) {
                if (!running) return@Thread
                System.getProperty("adb.mdns.$type")?.let { hp ->
                    found(InetAddress.getByName(hp.substringBeforeLast(':')), hp.substringAfterLast(':').toInt())
                    return@Thread
                }
                Thread.sleep(100)
            }
        }, "adb-mdns").apply { isDaemon = true }.start()
    }

    fun stop() { running = false }

    companion object {
        const val SERVICE_TYPE_TLS_PAIRING = "adb-tls-pairing"
        const val SERVICE_TYPE_TLS_CONNECT = "adb-tls-connect"
    }
}
