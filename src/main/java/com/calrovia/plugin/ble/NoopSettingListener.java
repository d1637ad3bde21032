/*
 * A setting listener whose success and failure callbacks have empty bodies, so those outcomes are
 * dropped. The other callbacks keep OnSettingListener's defaults.
 */
package com.calrovia.plugin.ble;

class NoopSettingListener extends OnSettingListener {

    final LSBluetoothManager manager;

    NoopSettingListener(LSBluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String cmd) {

    }

    @Override
    public void onFailure(int errorCode) {

    }
}
