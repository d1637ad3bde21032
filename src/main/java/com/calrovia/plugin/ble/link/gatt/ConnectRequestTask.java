/*
 * Runnable that connects the GattManager's current worker. It logs the worker's MAC with the
 * manager's connection interval, then calls connectWorker, and does nothing when no worker is
 * current.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.link.event.LogType;

class ConnectRequestTask implements Runnable 
{
    final GattManager worker;
    ConnectRequestTask( GattManager worker) {
      this.worker = worker;
    }

    @Override
    public void run() {
        if (this.worker.currentWorker == null) {
            return;
        }
        String msg = "#sendConnectRequest.Delay=" + this.worker.currentWorker.getDeviceMac() + "; interval=" + this.worker.getConnectionInterval();
        this.worker.log( this.worker.currentWorker.getDeviceMac(), LogType.Operating_Msg,  msg, 3);
        this.worker.connectWorker( this.worker.currentWorker);
    }
}
