/*
 * Callback interface that reports, for each device MAC, GATT connection changes along with the
 * BluetoothGatt, and changes to the device's closed state.
 */
package com.calrovia.plugin.ble.link;

import android.bluetooth.BluetoothGatt;

public interface BleConnectionListener {
    public void onGattStateChanged(String deviceMac, BluetoothGatt bluetoothGatt, boolean isConnected);

    public void onDeviceStateChanged(String deviceMac, boolean closed);
}
