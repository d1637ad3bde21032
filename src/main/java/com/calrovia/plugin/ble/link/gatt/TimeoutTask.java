/*
 * Fires when a worker's scheduled timeout expires. It cancels any gatt handler with code 1, logs
 * the MAC, retry count and mode, and reports the end through notifyConnectFinished.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.link.event.LogType;

class TimeoutTask implements Runnable 
{
    final GattConnectionWorker worker;
    TimeoutTask(GattConnectionWorker worker) {
      this.worker = worker;
    }

    @Override
    public void run() {

        {
            String clzName = "NULL";
            if (worker.gattHandler != null) {
                clzName = worker.gattHandler.getClass().getSimpleName();
                worker.gattHandler.onCancel(1);
            }
            String msg = "task timeout=[" + this.worker.deviceMac + "]"
                    + ", count=" + worker.retryCount
                    + ", connectMode=" + worker.connectMode
                    + ", cls=" + clzName;
            worker.printLogMessage(worker.getSupperLogInfo(worker.deviceMac, msg, LogType.Operating_Msg, null, true));
            }

        // This runs even when there is no gatt handler, so the listener is told of every timeout.
        worker.notifyConnectFinished();
    }
}
