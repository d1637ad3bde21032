/*
 * A setting listener bound to an LSBluetoothManager. Its success, failure and data-update
 * overrides each just call OnSettingListener's version, so results get the base class behaviour.
 */
package com.calrovia.plugin.ble;

class DefaultSettingListener extends OnSettingListener {
    final LSBluetoothManager manager;

    DefaultSettingListener(LSBluetoothManager bluetoothManager) {
        this.manager = bluetoothManager;
    }

    @Override
    public void onSuccess(String cmd) {
        super.onSuccess(cmd);
    }

    @Override
    public void onFailure(int errorCode) {
        super.onFailure(errorCode);
    }

    @Override
    public void onDataUpdate(Object result) {
        super.onDataUpdate(result);
    }
}
