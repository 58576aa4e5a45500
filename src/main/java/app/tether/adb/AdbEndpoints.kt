/*
 * Declares the two ways to open the ADB connection; Adb.ensureConnected implements both in an
 * anonymous object and passes it to connectInOrder.
 */
package app.tether.adb

import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.IOException

interface AdbEndpoints {
    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun connectTls(): Boolean

    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun connectLegacy(port: Int): Boolean
}
