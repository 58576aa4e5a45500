/* Stand-in for libadb-android's AdbStream: one open service stream on an adb connection. */
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.InputStream

abstract class AdbStream : Closeable {
    abstract fun openInputStream(): InputStream
}
