package app.tether.link

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.os.Build

/**
 * GATT server notification send across API levels.
 */
@Suppress("DEPRECATION")
object GattCompat {
    const val SUCCESS = 0
    const val FAILED = 3

    /**
     * Platform-unified notification send.  API 33+ passes the value directly;
     * older releases set it on the characteristic under the characteristic's lock
     * and report [FAILED] when the platform refuses the notification.
     */
    fun notify(
        server: BluetoothGattServer, device: BluetoothDevice, c: BluetoothGattCharacteristic,
        value: ByteArray
    ): Int = if (Build.VERSION.SDK_INT >= 33) server.notifyCharacteristicChanged(device, c, false, value)
        else synchronized(c) {
            c.setValue(value)
            // The legacy boolean result is mapped onto the same status ints that API 33+ returns.
            if (server.notifyCharacteristicChanged(device, c, false)) SUCCESS else FAILED
        }
}
