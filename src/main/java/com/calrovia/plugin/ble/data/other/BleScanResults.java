/*
 * Plain holder for one scanned device, filled through its setters. Each field is stored as given,
 * so address and name are not read from the device object and may differ from it. toString leaves
 * the device itself out.
 */
package com.calrovia.plugin.ble.data.other;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * One scan hit: the Bluetooth device with its address, name and advertised service UUIDs.
 */
public class BleScanResults {

    private BluetoothDevice device;
    private String address;
    private String name;
    /**
     * The list reference is stored and returned unchanged, so the caller and this object share one
     * list. It stays null until it is set.
     */
    private List<UUID> serviceUuids;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    public void setServiceUuids(List<UUID> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    @Override
    public String toString() {
        return "BleScanResults [address=" + address + ", name=" + name + ", serviceUuids=" + serviceUuids + "]";
    }
}
