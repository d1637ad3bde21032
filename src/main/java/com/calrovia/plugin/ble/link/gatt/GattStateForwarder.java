/*
 * Adapts StateListener to GattManager: each status change goes unchanged to the manager's
 * onBluetoothState.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.link.StateListener;

class GattStateForwarder implements StateListener
{
    final GattManager worker;
    GattStateForwarder( GattManager worker) {
        this.worker = worker;
    }

    @Override
    public void onStatusChanged(int status) {
        this.worker.onBluetoothState(status);
    }
}
