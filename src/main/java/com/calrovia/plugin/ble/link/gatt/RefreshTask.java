/*
 * Runnable that calls refresh on the BluetoothController singleton when run.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.link.BluetoothController;

class RefreshTask implements Runnable 
{
    final GattManager worker;
    RefreshTask(GattManager worker) {
      this.worker = worker;
    }

    @Override
    public void run() {
        BluetoothController.getInstance().refresh();
    }
}
