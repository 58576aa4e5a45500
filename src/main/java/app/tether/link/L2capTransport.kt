package app.tether.link

import android.bluetooth.BluetoothSocket
import android.os.Process
import android.util.Log
import java.io.IOException

/**
 * A transport over one connected BLE L2CAP channel socket.
 *
 * `onClosed` fires when the read loop ends, whether the close is local ([close])
 * or the peer hanging up.
 */
class L2capTransport(private val socket: BluetoothSocket) : Transport {
    private val out = socket.outputStream
    @Volatile
    private var closed = false

    override fun start(onBytes: (bytes: ByteArray, len: Int) -> Unit, onClosed: () -> Unit) {
        Thread({
            // Audio priority keeps reads prompt while other threads are busy.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val buf = ByteArray(4096)
            try {
                val input = socket.inputStream
                while (!closed) {
                    val n = input.read(buf)
                    // A negative count means the peer closed the stream.
                    if (n < 0) break
                    // The same buffer is reused on every read, so onBytes must consume or copy the
                    // first n bytes before returning.
                    if (n > 0) onBytes(buf, n)
                }
            } catch (e: IOException) {
                // A local close makes the blocked read throw, so that case is not logged.
                if (!closed) Log.i(TAG, "l2cap read ended: ${e.message}")
            } finally {
                // Whatever ends the loop, the socket is closed before onClosed runs.
                close()
                onClosed()
            }
        }, "l2cap-rx").start()
    }

    override fun write(bytes: ByteArray) {
        if (closed) throw IOException("closed")
        // Serialise writes so a framed packet can never interleave with another on the wire.
        synchronized(out) {
            out.write(bytes)
            out.flush()
        }
    }

    override fun close() {
        // Repeat calls do nothing, so the read loop's finally can call close() after a local
        // close.
        if (closed) return
        closed = true
        runCatching { socket.close() }
    }

    override val label = "l2cap"
    /**
     * Read once at construction; "?" when there is no remote device.
     */
    override val address = socket.remoteDevice?.address ?: "?"

    companion object { const val TAG = "Tether" }
}
