/* Stand-in for libadb-android's AdbPairingRequiredException: adbd does not know this client yet. */
package io.github.muntashirakon.adb

class AdbPairingRequiredException(message: String) : Exception(message)
