/*
 * Runnable that keeps an address and a gatt and, when run, passes them to the manager's
 * interGattReady, on whichever thread runs the task.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;

class GattReadyTask implements Runnable 
{
    final GattManager worker;
    final String address;
    final BluetoothGatt gatt;
    GattReadyTask(GattManager worker, String address, BluetoothGatt gatt) {
      this.worker = worker;
      this.address = address;
      this.gatt = gatt;
    }

    @Override
    public void run() {
        worker.interGattReady(this.address, this.gatt);
    }
}
