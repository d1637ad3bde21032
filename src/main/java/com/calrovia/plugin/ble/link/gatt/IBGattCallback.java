/*
 * Extends the platform GATT callback with five empty hooks keyed by MAC address, for gatt creation
 * and closing, connection and reconnect requests, and established connections; subclasses override
 * only the hooks they need.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * ble gatt状态监听
 **/
@SuppressLint("NewApi")
public abstract class IBGattCallback extends BluetoothGattCallback {

    public void onBluetoothGattCreate(String macAddress, BluetoothGatt gatt, boolean isSuccess){

    }

    public void onBluetoothGattClose(String macAddress, boolean isSuccess){

    }

    public void onConnectionRequest(String macAddress){

    }

    public void onBluetoothGattConnection(BluetoothGatt gatt, String macAddress){

    }

    public void onReconnectRequest(String macAddress){

    }




}
