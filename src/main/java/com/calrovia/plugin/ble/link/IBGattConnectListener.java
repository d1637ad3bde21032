/*
 * Callback contract for GATT link events, each keyed by device MAC address: connect notices,
 * connection changes and closes.
 */
package com.calrovia.plugin.ble.link;

import android.bluetooth.BluetoothGatt;

/**
 * gatt连接状态监听
 */
public interface IBGattConnectListener {

    boolean onNextConnectNotify(String macAddress);

    void onGattConnectEvent(String macAddress, BluetoothGatt gatt, boolean isConnected);

    void onGattCloseEvent(String macAddress, boolean isRefreshCache);

}
