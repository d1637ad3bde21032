package com.calrovia.plugin.ble.device.proto;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.link.gatt.IBGattPacket;

import java.util.UUID;

/**
 * Base class for device workers, used for listen device events
 */
public abstract class IProtoWorkerListener {
    /**
     * notification for characteristic value changes
     */
    public void onCharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
    }

    /**
     * Called after a characteristic write. gattPacket is the packet that was written. The default
     * does nothing.
     */
    public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] data, IBGattPacket gattPacket) {
    }

    /**
     * Called when the MTU changes. The default ignores it.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }


}
