/*
 * Base class for scan callbacks in which all four methods are empty by default. A subclass
 * overrides only the events it handles: parsed search results, devices already connected to the
 * system, bonded devices and raw found devices.
 */
package com.calrovia.plugin.ble;

import android.bluetooth.BluetoothDevice;

import com.calrovia.plugin.ble.data.LSDeviceInfo;

public abstract class OnSearchingListener {
    
    /**
     * 搜索结果，包括已添加到系统的设备，新的设备
     * @param device
     */
    public void onSearchResults(LSDeviceInfo device) {
    }
    
    /**
     * 已经连接到系统的其他BLE设备
     * @param mac
     * @param name
     */
    public void onSystemConnectedDevice(String mac, String name) {
    }
    
    public void onSystemBondDevice(BluetoothDevice bluetoothDevice) {
    }
    
    public void onBluetoothDeviceFound(BluetoothDevice bluetoothDevice) {
    }
}
