/*
 * Runnable that keeps an address and a gatt and, when run, hands both to the manager's
 * logServiceDiscoveryTimeout; it does no other work.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;

class GattConnectTask implements Runnable 
{
    final GattManager worker;
    final String address;
    final BluetoothGatt  gatt;
    GattConnectTask(GattManager worker, String address, BluetoothGatt  gatt) {
       this.worker = worker;
      this.address = address;
      this.gatt = gatt;
    }

    @Override
    public void run() {
        worker.logServiceDiscoveryTimeout(address,gatt);
    }
}
