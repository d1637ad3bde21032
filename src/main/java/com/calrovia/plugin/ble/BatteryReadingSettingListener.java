/*
 * Turns the outcome of a battery-read setting command into an OnReadingListener callback for the
 * stored mac. Success data, unusable data and failure each lead to exactly one
 * onDeviceBatteryInfoUpdate call, so the reader always gets an ATBatteryInfo back.
 */
package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;

class BatteryReadingSettingListener extends OnSettingListener {

    final LSBluetoothManager manager;
    final OnReadingListener listener;
    final String mac;

    BatteryReadingSettingListener(LSBluetoothManager manager, OnReadingListener listener, String mac) {
        this.manager = manager;
        this.listener = listener;
        this.mac = mac;
    }

    @Override
    public void onFailure(int errorCode) {
        // 读取失败，返回默认值
        ATBatteryInfo batteryInfo = new ATBatteryInfo(null);

        listener.onDeviceBatteryInfoUpdate(mac, batteryInfo);
    }

    @Override
    public void onDataUpdate(Object result) {
        super.onDataUpdate(result);

        if (result != null && result instanceof ATBatteryInfo) {
            ATBatteryInfo batteryInfo = (ATBatteryInfo) result;

            listener.onDeviceBatteryInfoUpdate(mac, batteryInfo);
        } else {
            // A null result or any object that is not an ATBatteryInfo falls here. It still
            // notifies the listener, using an ATBatteryInfo built from null, the same value
            // onFailure sends.
            ATBatteryInfo batteryInfo = new ATBatteryInfo(null);

            listener.onDeviceBatteryInfoUpdate(mac, batteryInfo);
        }
    }
}
