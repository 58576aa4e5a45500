/*
 * Stand-in part of libadb-android: pairing with the wireless-debugging pairing service, kept
 * plain. Instead of SPAKE2 over TLS, the client sends "PAIR", the code, its certificate and its
 * name as length-prefixed fields, and the service answers one byte: 1 paired, 0 wrong code.
 */
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.Certificate

object AdbPairing {
    const val MAGIC = "PAIR"

    @Throws(IOException::class)
    fun pair(host: String, port: Int, code: String, cert: Certificate, name: String, timeoutMs: Long): Boolean =
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), timeoutMs.toInt())
            s.soTimeout = timeoutMs.toInt()
            val o = DataOutputStream(s.getOutputStream())
            for (field in listOf(MAGIC.toByteArray(), code.toByteArray(), cert.encoded, name.toByteArray())) {
                o.writeInt(field.size); o.write(field)
            }
            o.flush()
            DataInputStream(s.getInputStream()).read() == 1
        }
}
