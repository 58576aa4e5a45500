/*
 * Stand-in for the radio under a GATT server, which Robolectric's shadow lacks: a notification
 * the app sends is queued for the central that the test or runner plays, and confirmed to the
 * server callback (onNotificationSent) as the Bluetooth stack does. Installed by
 * robolectric.properties.
 */
package app.tether.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothGattServer::class)
class GattRadioShadow : ShadowBluetoothGattServer() {
    /** What reached each central: its address and the notified value. */
    val notified = LinkedBlockingQueue<Pair<String, ByteArray>>()

    @Implementation
    protected fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic,
                                              confirm: Boolean, value: ByteArray): Int {
        notified.put(device.address to value.copyOf())
        Thread { gattServerCallback?.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS) }.start()
        return BluetoothStatusCodes.SUCCESS
    }
}
