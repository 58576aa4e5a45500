package app.tether.link

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * BLE carrier: advertise a Tether service and accept link sessions over L2CAP CoC.
 */
@SuppressLint("MissingPermission")
class BlePeripheral(
    private val ctx: Context,
    private val onTransport: (Transport) -> Unit,
) {
    companion object {
        const val TAG = "Tether"
        val SERVICE: UUID = UUID.fromString("5abf5c3c-2bf1-4b1c-9e8e-5d153f835bd5")
        val PSM_CHAR: UUID = UUID.fromString("6c0d1eb1-67f4-4181-9752-9cc90d6eff88")
        // Fallback data pipe: Rx = writes from central, Tx = notifications from peripheral.
        val RX_CHAR: UUID = UUID.fromString("214e1cd9-f397-4a0f-bb6c-ed1d8c7a38a5")
        val TX_CHAR: UUID = UUID.fromString("7ba52139-0888-4234-a49d-0271e0f2a647")
        /**
         * This is the standard Client Characteristic Configuration Descriptor (0x2902).
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val WAKE_CHAR: UUID = UUID.fromString("9a3f1c52-7e0b-4d8a-b1e6-2c5d4f7a8e31")
    }

    @Volatile var running = false
        private set
    /** PSM of the L2CAP listener, served through PSM_CHAR. */
    @Volatile var psm = 0
        private set
    private var l2cap: BluetoothServerSocket? = null
    private var server: BluetoothGattServer? = null
    private var advSet: AdvertisingSet? = null
    /** The adapter accepted our advertising set (a broadcast may still not be on the air). */
    @Volatile var advertising = false
        private set
    /** An advertising-set request is in flight; do not issue another. */
    @Volatile private var startPending = false
    /** Whether the mesh is linked; a linked radio advertises at a slower interval. */
    @Volatile private var linked = false
    /** The linked state the live set's interval was chosen for. */
    @Volatile private var startedLinked = false
    /** We are stopping the set ourselves; the callback must not report that stop as the system's. */
    @Volatile private var stoppingOurselves = false
    private val manager = ctx.getSystemService(BluetoothManager::class.java)
    /**
     * False when the device has no adapter.
     */
    val enabled: Boolean get() = bluetoothAdapter?.isEnabled == true

    private val bluetoothAdapter get() = manager.adapter

    private val gattPipes = ConcurrentHashMap<String, GattTransport>()
    private var txChar: BluetoothGattCharacteristic? = null
    // Addr → device, so backoff sleepers can nudge dialers via wake().
    private val devices = ConcurrentHashMap<String, BluetoothDevice>()
    // Negotiated ATT MTU per central: the fallback pipe needs it on open, and a
    // change must propagate into an already-open pipe.
    private val mtus = ConcurrentHashMap<String, Int>()
    // Live connection parameters per central.
    val linkParams = ConcurrentHashMap<String, String>()
    // Live PHY per central (LE 2M moves bytes faster on the same link).
    val linkPhy = ConcurrentHashMap<String, String>()
    // Result of the power-on GATT security self-check.
    @Volatile var securityCheck = "not started"
        private set

    /** Addresses subscribed to the wake notification. */
    private val wakeSubscribers = ConcurrentHashMap.newKeySet<String>()
    private var wakeChar: BluetoothGattCharacteristic? = null

    /** Ask a subscribed central to pull now. */
    fun wake(addr: String) {
        val s = server ?: return
        val ch = wakeChar ?: return
        if (addr !in wakeSubscribers) return
        val dev = devices[addr] ?: return
        // A one-byte payload; a failed notify is dropped silently.
        runCatching { GattCompat.notify(s, dev, ch, byteArrayOf(1)) }
    }
    // LE links we opened as central, keyed by address.
    private val keepers = ConcurrentHashMap<String, BluetoothGatt>()
    private val keeperUp = ConcurrentHashMap.newKeySet<String>()

    @Synchronized
    fun start() { if (!running && enabled) {
        // This is set before the listener starts because the accept thread's loop runs only while
        // running is true; setting it later would end that thread at once.
        running = true
        try {
            startL2cap(); startGatt(); startAdvertising()
            Log.i(TAG, "peripheral up, psm=$psm")
        } catch (t: Throwable) {
            // A half-started peripheral is torn down again.
            Log.e(TAG, "peripheral start failed", t)
            // This is re-entrant on the same monitor, so whatever did start is closed again and
            // running ends false.
            stop()
        }
    } }

    @Synchronized
    fun stop() {
        // This is cleared first so that the accept thread, woken by the IOException from closing
        // the listener below, breaks instead of reopening.
        running = false
        advertising = false
        stoppingOurselves = advSet != null || startPending
        runCatching { bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(advCallback) }
        startPending = false
        advSet = null
        runCatching { l2cap?.close() }; l2cap = null
        gattPipes.values.forEach { it.close() }
        gattPipes.clear()
        runCatching { server?.close() }; server = null
        dropKeepers()
    }

    // --- L2CAP accept loop ---
    private fun startL2cap() {
        // The system assigns the PSM when the listener opens, so it is taken from the socket and
        // served through PSM_CHAR rather than fixed.
        val ss = bluetoothAdapter!!.listenUsingInsecureL2capChannel()
        l2cap = ss; psm = ss.psm
        // The listener must outlive any single accept(): one failure cannot
        // take the carrier down until the next reboot.
        Thread({
            while (running) {
                try {
                    val sock = ss.accept()
                    Log.i(TAG, "l2cap accepted from ${sock.remoteDevice.address}")
                    onTransport(L2capTransport(sock))
                } catch (e: IOException) {
                    // A dead listener on the one path that serves advertised
                    // peripherals: say so, and reopen - never let it vanish.
                    if (!running) break
                    Log.w(TAG, "l2cap accept failed: ${e.message}; reopening the listener")
                    LinkLog.add("L2CAP listener failed; reopening")
                    // After the pause, a fresh listener is opened with its own accept thread and a
                    // new PSM, which PSM_CHAR reads then serve. This thread always ends here, so
                    // only one accept loop lives at a time. The failed listener is closed first,
                    // and none is reopened once stop() or a new start() has replaced it.
                    runCatching { ss.close() }
                    Thread.sleep(1_000)
                    synchronized(this) {
                        if (running && l2cap === ss) runCatching { startL2cap() }.onFailure {
                            LinkLog.add("L2CAP reopen failed: ${it.message}")
                        }
                    }
                    break
                }
            }
        }, "l2cap-accept").start()
    }

    // --- GATT fallback pipe ---
    private fun startGatt() {
        // A null server throws here, which start() turns into a full stop().
        server = manager.openGattServer(ctx, gattCallback) ?: throw IOException("no GATT server")
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(
            PSM_CHAR, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ))
        service.addCharacteristic(BluetoothGattCharacteristic(
            RX_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        ))
        val tx = BluetoothGattCharacteristic(
            TX_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        txChar = tx
        // A one-byte notification that asks a subscribed central to pull now.
        val wake = BluetoothGattCharacteristic(
            WAKE_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        wake.addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(wake)
        wakeChar = wake
        // The service is registered only after every characteristic and descriptor is attached to
        // it.
        server!!.addService(service)
        // Power-on self-check of the served attributes' permissions; a failure
        // is logged.
        securityCheck = app.tether.core.LinkSecurity.check(
            service.characteristics.map { c ->
                c.uuid.toString() to (listOf(c.permissions) + c.descriptors.map { it.permissions })
            }
        )
        if (securityCheck != "ok") {
            Log.e(TAG, "GATT security check: $securityCheck")
            LinkLog.add("GATT security check failed: $securityCheck")
        }
    }

    private fun advParams() = AdvertisingSetParameters.Builder()
        .setLegacyMode(true).setConnectable(true).setScannable(true)
        // Linked: slow the broadcast so an idle radio stops crowding the
        // channel. Never slow while unlinked - that is the radio's whole
        // discovery mechanism.
        .setInterval(if (linked) AdvertisingSetParameters.INTERVAL_MEDIUM
            else AdvertisingSetParameters.INTERVAL_LOW)
        .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
        .build()

    // The request is in flight from here until the callback says otherwise;
    // a second request while one is pending would leave the first set with
    // no one holding a reference to it.
    private fun startAdvertising() {
        // A live set or a pending request means advertising is already owned, so this call does
        // nothing.
        if (advSet != null || startPending) return
        val adv = bluetoothAdapter!!.bluetoothLeAdvertiser ?: throw IOException("no advertiser")
        val settings = advParams()
        // Only the service UUID is advertised; the PSM is read from PSM_CHAR.
        val advData = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(SERVICE)).setIncludeDeviceName(false).build()
        startPending = true
        try {
            // The scan response is empty, and the nulls mean no periodic advertising.
            adv.startAdvertisingSet(settings, advData, AdvertiseData.Builder().build(), null, null, advCallback)
        } catch (t: Throwable) { startPending = false; throw t }
    }

    private val advCallback = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            // advSet is taken even on failure, when set may be null, so ensureAdvertising() then
            // falls through to a fresh start.
            startPending = false
            advSet = set
            advertising = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
            // A linked-state change requested while the start was in flight
            // was not applied; apply it now.
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS && set != null && linked != startedLinked) {
                applyInterval(set)
            }
            Log.i(TAG, "advertising started status=$status txPower=$txPower")
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                // A running service that is not broadcasting must not look alive.
                LinkLog.add("advertising failed to start: status=$status")
            }
        }
        override fun onAdvertisingSetStopped(set: AdvertisingSet?) {
            advertising = false
            // This only forgets the set it is told about, so a newer set is not cleared by a late
            // stop of an old one.
            if (set == advSet) advSet = null
            // A stop we did not request is reported; ensureAdvertising()
            // starts advertising again.
            if (!stoppingOurselves) LinkLog.add("advertising stopped by the system")
            // The flag covers exactly one stop and is reset whichever way that stop came.
            stoppingOurselves = false
        }
    }

    /**
     * Change the advertising interval for the live set: the set is disabled,
     * reconfigured and re-enabled; a failure is logged.
     */
    private fun applyInterval(set: AdvertisingSet) {
        // This is recorded before the attempt, so a failed change is not retried by the start
        // callback; only the next setLinked() change tries again.
        startedLinked = linked
        runCatching {
            // A duration of 0 and 0 max extended events mean no time or event limit.
            set.enableAdvertising(false, 0, 0)
            set.setAdvertisingParameters(advParams())
            set.enableAdvertising(true, 0, 0)
        }.onFailure {
            LinkLog.add("advertising interval not changed: ${it.message}")
        }
    }

    /** Record whether the mesh is linked; while not running the change is only
     *  remembered, and re-applied when the set starts (see the callback). */
    @Synchronized
    fun setLinked(linked: Boolean) {
        if (this.linked == linked) return
        this.linked = linked
        // While a start is still in flight advSet is null; the callback compares linked with
        // startedLinked and applies the change then.
        if (running) advSet?.let { applyInterval(it) }
    }

    /**
     * Restore advertising if the adapter stopped it. Idempotent; only acts on
     * an enabled radio with our set gone silent and no start in flight.
     */
    @Synchronized
    fun ensureAdvertising() {
        // Only a running peripheral on an enabled radio with no advertising and no request in
        // flight is acted on; every other state returns at once.
        if (!running || !enabled || advertising || startPending) return
        val set = advSet
        if (set != null) {
            // The adapter stopped a set we still hold: revive it in place.
            LinkLog.add("advertising was off: enabling it again")
            // The held set is re-enabled with its existing parameters instead of being rebuilt.
            runCatching { set.enableAdvertising(true, 0, 0) }
        } else {
            // No set is held: only startAdvertising can rebuild it. Failure
            // must be audible.
            LinkLog.add("advertising was off: starting it")
            runCatching { startAdvertising() }.onFailure {
                LinkLog.add("advertising start failed: ${it.message}")
            }
        }
    }

    // --- Link keeper: LE links we hold open for engaged addresses (holdLe)
    //     or open briefly (pulseLe). ---
    /** Engaged addresses: their open keeper links are kept open, and tune() acts. */
    private val held = ConcurrentHashMap.newKeySet<String>()
    /** The priority the dialer device asked for (low-power default). */
    private val wantedPriority = ConcurrentHashMap<String, Int>()

    private fun openLe(addr: String, onUp: (BluetoothGatt) -> Unit) {
        // Invalid addresses and addresses that already have a keeper, up or still connecting, are
        // ignored.
        if (!running || !BluetoothAdapter.checkBluetoothAddress(addr) || keepers.containsKey(addr)) return
        val dev = runCatching { bluetoothAdapter?.getRemoteDevice(addr) }.getOrNull() ?: return
        runCatching {
            // autoConnect is false, so this is a direct connection attempt over LE, not a
            // background wait.
            keepers[addr] = dev.connectGatt(ctx, false, object : android.bluetooth.BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    when (newState) {
                        android.bluetooth.BluetoothProfile.STATE_CONNECTED -> {
                            keeperUp.add(addr)
                            onUp(g)
                        }
                        android.bluetooth.BluetoothProfile.STATE_DISCONNECTED -> {
                            keeperUp.remove(addr)
                            // The entry is removed only if it still maps to this connection, so a
                            // newer link for the same address survives.
                            if (keepers[addr] == g) keepers.remove(addr)
                            runCatching { g.close() }
                        }
                    }
                }
            }, BluetoothDevice.TRANSPORT_LE)
        }.onFailure { Log.w(TAG, "LE link not opened: ${it.message}") }
    }

    /** Hold an LE link open for an engaged address and request the priority the
     *  dialer asked for: background transfers run low-power (balanced), foreground
     *  pulls low-latency (high). tune()/untune() change a live link. */
    fun holdLe(addr: String) {
        held.add(addr)
        // A connected keeper is not reopened, because openLe() would skip it anyway.
        if (addr in keeperUp) {
            // Already held open: re-request the current priority (a re-pull
            // after a priority change), do not reconnect.
            keepers[addr]?.let {
                // With no tune() on record the priority is balanced.
                runCatching { it.requestConnectionPriority(wantedPriority[addr] ?: BluetoothGatt.CONNECTION_PRIORITY_BALANCED) }
            }
            return
        }
        openLe(addr) { g ->
            g.requestConnectionPriority(
                wantedPriority[addr] ?: BluetoothGatt.CONNECTION_PRIORITY_BALANCED,
            )
            LinkLog.add("LE link held to ${LinkLog.short(addr)}")
        }
    }

    /** Let go of an address: close its link and park no further. */
    fun releaseLe(addr: String) {
        held.remove(addr)
        wantedPriority.remove(addr)
        // This is a no-op for an address with no keeper; the flag cleanup still happens.
        keepers.remove(addr)?.let { g ->
            keeperUp.remove(addr)
            runCatching { g.disconnect(); g.close() }
        }
    }

    /**
     * Pulse: open the LE link, stay up long enough for a transfer, then close
     * it unless the address got held meanwhile.
     */
    fun pulseLe(addr: String) {
        // LinkPolicy gets whether the address is held and whether any LE link to it already
        // exists, ours or inbound, and decides if a pulse is worth opening.
        if (!app.tether.core.LinkPolicy.pulseLeLink(true, addr in held, keepers.containsKey(addr) || addr in leLinks)) return
        openLe(addr) { _ ->
            LinkLog.add("LE pulse to ${LinkLog.short(addr)}")
            // The 3 s window starts once the link is up; holdLe() in the meantime keeps the link.
            pulseTimer.schedule({ if (addr !in held) releaseLe(addr) }, app.tether.core.LinkPolicy.PULSE_UP_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        // Backstop: never let a pulse link linger if the release path misses it.
        pulseTimer.schedule({ if (addr !in held && addr !in keeperUp) releaseLe(addr) }, 10, java.util.concurrent.TimeUnit.SECONDS)
    }
    /**
     * A daemon thread, so pending pulse timers never keep the process alive.
     */
    private val pulseTimer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "le-pulse").apply { isDaemon = true } }

    /**
     * Cut our side of an idle inbound LE connection to an address, ending a
     * GATT pipe parked on it.
     */
    fun closeLeConnection(addr: String) {
        val s = server ?: return
        val dev = devices[addr] ?: return
        // Only connections we observed as LE are candidates.
        if (addr !in leLinks) return
        runCatching { s.cancelConnection(dev) }
        LinkLog.add("closed the idle LE connection to ${LinkLog.short(addr)}")
    }

    /** Let go of every held or open keeper link. */
    fun dropKeepers() {
        held.clear()
        // The keys are copied first because releaseLe() removes entries from keepers.
        keepers.keys.toList().forEach { releaseLe(it) }
    }

    /** Record the wanted priority for an address; a held, connected link gets it now. */
    fun tune(addr: String, high: Boolean) {
        val prio = if (high) BluetoothGatt.CONNECTION_PRIORITY_HIGH
            else BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        wantedPriority[addr] = prio
        // An address that is not both up and held only has its wish recorded; holdLe() applies it
        // on the next connect.
        val g = keepers[addr]?.takeIf { addr in keeperUp && addr in held } ?: return
        runCatching { g.requestConnectionPriority(prio) }
        Log.i(TAG, "link priority ${if (high) "high" else "balanced"} requested")
    }

    fun untune(addr: String) = tune(addr, false)

    /** Addresses with a live LE ACL link, maintained from onAcl(). */
    private val leLinks = ConcurrentHashMap.newKeySet<String>()

    /** Whether each address's GATT pipe was opened while an LE link was up. */
    private val pipeOnLe = ConcurrentHashMap<String, Boolean>()

    fun onAcl(addr: String?, isLe: Boolean, connected: Boolean) {
        if (addr == null) return
        if (isLe) { if (connected) leLinks.add(addr) else leLinks.remove(addr) }
        // Only addresses with an open GATT pipe are tracked here; LE link state is kept for all.
        val onLe = pipeOnLe[addr] ?: return
        // LinkPolicy decides which link edges end the pipe.
        if (!app.tether.core.LinkPolicy.gattPipeEnds(onLe, isLe, connected)) return
        Log.i(TAG, "gatt pipe for $addr ends: ${if (isLe) "LE" else "classic"} link ${if (connected) "up" else "down"}")
        pipeOnLe.remove(addr)
        gattPipes.remove(addr)?.close()
    }

    private fun openPipe(s: BluetoothGattServer, device: BluetoothDevice): GattTransport {
        // At most one pipe per address: any earlier pipe is closed before it is replaced.
        gattPipes.remove(device.address)?.close()
        val pipe = GattTransport(s, device, txChar!!)
        // 23 is the default ATT MTU used until the central negotiates one.
        pipe.mtu = mtus[device.address] ?: 23
        pipeOnLe[device.address] = device.address in leLinks
        // The peer restarted: open a fresh pipe and hand it the first frame.
        pipe.onPeerRestart = { firstFrame -> openPipe(s, device).received(firstFrame) }
        gattPipes[device.address] = pipe
        Log.i(TAG, "gatt fallback pipe opened for ${device.address}")
        onTransport(pipe)
        return pipe
    }

    private val gattCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Log.i(TAG, "gatt ${device.address} state=$newState status=$status bond=${device.bondState}")
            // Ask for a fast PHY; harmless if refused - the callback below
            // records the truth either way.
            if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                devices[device.address] = device
                // This asks for LE 2M in both directions; readPhy() records the current PHY even
                // if the request is refused.
                runCatching { server?.setPreferredPhy(device, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED) }
                runCatching { server?.readPhy(device) }
            }
            if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                // The per-device state goes with the connection, so a reconnect starts from
                // default MTU, no subscriptions and no pipe.
                gattPipes.remove(device.address)?.close()
                txSubscribers.remove(device.address)
                mtus.remove(device.address); linkPhy.remove(device.address); wakeSubscribers.remove(device.address)
                devices.remove(device.address)
            }
        }
        override fun onConnectionUpdated(
            device: BluetoothDevice, interval: Int, latency: Int, timeout: Int, status: Int,
        ) {
            linkParams[device.address] =
                "interval %.2f ms, latency %d, timeout %d ms".format(interval * 1.25, latency, timeout * 10)
            Log.i(TAG, "link ${device.address}: ${linkParams[device.address]}")
        }
        override fun onPhyUpdate(device: BluetoothDevice, tx: Int, rx: Int, status: Int) = phy(device, tx, rx, status)
        override fun onPhyRead(device: BluetoothDevice, tx: Int, rx: Int, status: Int) = phy(device, tx, rx, status)
        private fun phy(device: BluetoothDevice, tx: Int, rx: Int, status: Int) {
            // Failed PHY reports leave the last known value in place.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            // Any value other than 2M or coded is shown as 1M.
            fun name(p: Int) = when (p) {
                BluetoothDevice.PHY_LE_2M -> "2M"
                BluetoothDevice.PHY_LE_CODED -> "coded"
                else -> "1M"
            }
            val v = if (tx == rx) name(tx) else "tx ${name(tx)} rx ${name(rx)}"
            // put() returns the previous value, so only a change is logged.
            if (linkPhy.put(device.address, v) != v) Log.i(TAG, "phy ${device.address}: $v")
        }
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            Log.i(TAG, "mtu ${device.address} = $mtu")
            mtus[device.address] = mtu
            // An open pipe gets the new MTU at once; a later pipe reads it from mtus.
            gattPipes[device.address]?.mtu = mtu
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            val s = server ?: return
            when (characteristic.uuid) {
                PSM_CHAR -> {
                    // The PSM goes out as two bytes, low byte first, and a long read's offset
                    // skips into them. For example, psm 0x1081 gives 0x81 0x10; offset 1 returns
                    // just 0x10, and any offset of 2 or more returns an empty value.
                    val v = byteArrayOf((psm and 0xff).toByte(), (psm shr 8).toByte())
                    s.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                        v.copyOfRange(kotlin.math.min(offset, 2), 2))
                }
                else -> s.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, null)
            }
        }

        private val txSubscribers = ConcurrentHashMap.newKeySet<String>()

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            val s = server ?: return
            // A CCCD write on the wake characteristic subscribes or unsubscribes
            // the central.
            val isCccd = descriptor.uuid == CCCD
            if (isCccd && descriptor.characteristic.uuid == WAKE_CHAR) {
                // Bit 0 of the CCCD value enables notifications. So 0x01 0x00 subscribes, while
                // 0x02 (indications only), an empty value or null all count as off.
                val enable = value != null && value.isNotEmpty() && (value[0].toInt() and 0x01) == 0x01
                if (enable) wakeSubscribers.add(device.address) else wakeSubscribers.remove(device.address)
                // This keeps the device so wake() can reach it.
                devices[device.address] = device  // know how to reach it
                Log.i(TAG, "wake notifications ${if (enable) "on" else "off"} for ${device.address}")
            } else if (descriptor.uuid == CCCD && descriptor.characteristic.uuid == TX_CHAR) {
                // Notifications enabled on Tx: the pipe opens at subscribe time,
                // not at the first Rx write, so the central's opening frames
                // have somewhere to land.
                val enable = value != null && value.isNotEmpty() && (value[0].toInt() and 0x01) == 0x01
                if (enable) {
                    txSubscribers.add(device.address)
                    // Subscribing again replaces any existing pipe for this central with a fresh
                    // one.
                    openPipe(s, device)
                } else {
                    txSubscribers.remove(device.address)
                    gattPipes.remove(device.address)?.close()
                }
            }
            // Every descriptor write that wants a response gets success, whichever descriptor it
            // targets.
            if (responseNeeded) s.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            if (characteristic.uuid == RX_CHAR && value != null) {
                // No live pipe: open one for a subscribed central when its
                // bytes arrive.
                val pipe = gattPipes[device.address]?.takeUnless { it.isClosed }
                    ?: server?.takeIf { device.address in txSubscribers }
                        ?.let { openPipe(it, device) }
                pipe?.received(value)
            }
            // The write is acknowledged whether or not its bytes reached a pipe.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // Tells the pipe that its last notification went out, so it may send the next.
            gattPipes[device.address]?.notificationSent()
        }
    }
}
