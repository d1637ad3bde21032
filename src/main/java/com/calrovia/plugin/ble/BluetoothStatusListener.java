/*
 * Forwards each link-layer status code from StateListener, unchanged, to
 * LSBluetoothManager.analyseBluetoothStatus, so the manager does all of the interpretation.
 */
package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.link.StateListener;

class BluetoothStatusListener implements StateListener {

    final LSBluetoothManager manager;

    BluetoothStatusListener(LSBluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStatusChanged(int status) {
        manager.analyseBluetoothStatus(status);
    }
}
