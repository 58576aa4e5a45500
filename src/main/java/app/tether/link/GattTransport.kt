package app.tether.link

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.util.Log
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

// Outgoing bytes are split into MTU-sized chunks, queued by `write`, and sent as
// notifications from a background sender thread; inbound bytes arrive via `received`.
class GattTransport(
    private val server: BluetoothGattServer,
    private val device: BluetoothDevice,
    private val tx: BluetoothGattCharacteristic,
) : Transport {
    @Volatile private var closed = false
    val isClosed: Boolean get() = closed
    private val chunks = LinkedBlockingQueue<ByteArray>()
    // One notification in flight at a time: the sender takes the permit before
    // notifying and notificationSent gives it back.
    private val sent = Semaphore(1)
    @Volatile private var awaitingAck = false
    private val queued = AtomicInteger(0)

    override val label = "gatt"
    override val address: String = device.address

    /**
     * 23 is the smallest BLE ATT MTU. It is read per write, so chunks already queued keep their
     * size.
     */
    @Volatile var mtu = 23

    var onPeerRestart: ((ByteArray) -> Unit)? = null

    fun peerRestarted(firstRecord: ByteArray) { onPeerRestart?.invoke(firstRecord) }

    // Raw inbound bytes, handed straight to onBytes.
    fun received(value: ByteArray) { onBytes?.invoke(value, value.size) }

    // TX flow control: the previous notification went out. Release so the
    // sender may dispatch the following chunk.
    fun notificationSent() {
        if (awaitingAck) { awaitingAck = false; sent.release() }
    }

    private var onBytes: ((ByteArray, Int) -> Unit)? = null
    private var onClosed: (() -> Unit)? = null

    override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
        this.onBytes = onBytes
        this.onClosed = onClosed
        Thread({
            var retry: ByteArray? = null
            try {
                while (!closed) {
                    // A pending retry goes before new chunks. The queued count drops when a chunk
                    // leaves the queue, not when it is sent. The 1 s poll lets the loop notice
                    // `closed`.
                    val c = retry ?: chunks.poll(1, TimeUnit.SECONDS)?.also { queued.addAndGet(-it.size) } ?: continue
                    retry = null
                    // wait a bounded time for the previous notification to clear
                    val acked = sent.tryAcquire(2, TimeUnit.SECONDS)
                    if (!acked) Log.w(TAG, "gatt notify ack timeout")
                    awaitingAck = true
                    val rc = GattCompat.notify(server, device, tx, c)
                    // Clearing awaitingAck stops a late callback from releasing. The permit goes
                    // back only if one was taken.
                    if (rc != GattCompat.SUCCESS) { // notify failed; wait & retry same chunk
                        awaitingAck = false
                        if (acked) sent.release()
                        Thread.sleep(10); retry = c
                    }
                }
            } catch (e: InterruptedException) {}
        }, "gatt-tx").start()
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun write(bytes: ByteArray) {
        if (closed) throw IOException("closed")
        // bounded backpressure: >MAX_QUEUED bytes pending -> stall the caller
        // until the sender drains.
        while (queued.get() > MAX_QUEUED) { if (closed) throw IOException("closed"); Thread.sleep(5) }
        chunk(bytes, mtu).forEach { queued.addAndGet(it.size); chunks.put(it) }
    }

    override fun close() {
        if (closed) return
        closed = true
        chunks.clear(); onClosed?.invoke()
    }

    companion object {
        const val MAX_QUEUED = 32 * 1024
        const val TAG = "Tether"

        fun chunk(bytes: ByteArray, mtu: Int): List<ByteArray> {
            // 3 bytes go to the ATT header: MTU 23 gives 20-byte chunks, so 50 bytes become 20,
            // 20, 10. Empty input gives no chunks.
            val p = (mtu - 3).coerceAtLeast(20)
            return (bytes.indices step p).map { bytes.copyOfRange(it, minOf(bytes.size, it + p)) }
        }
    }
}
