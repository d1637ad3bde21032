/*
 * Runs a delayed reconnect for one GattConnectionWorker. It asks shouldReconnect again when it
 * runs, because Bluetooth state or user cancellation may have changed during the delay. On refusal
 * it cancels any handler with code 1 and reports the connection finished; otherwise it queues the
 * worker with GattManager.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.link.event.LogType;

class ReconnectTask implements Runnable
{
    final GattConnectionWorker worker;
    ReconnectTask(GattConnectionWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        String clzName = "NULL";
        if (worker.gattHandler != null) {
            clzName = worker.gattHandler.getClass().getSimpleName();
        }
        if (!this.worker.shouldReconnect(this.worker.retryCount,"taskRunnable")){
            if (worker.gattHandler != null) {
                worker.gattHandler.onCancel(1);
            }
            this.worker.notifyConnectFinished();
            return;
        }
        String msg = "reconnect device=[" + worker.deviceMac + "]" + ", count=" +
                worker.retryCount + ", cls=" + clzName;
        worker.printLogMessage(worker.getSupperLogInfo(worker.deviceMac, msg, LogType.Operating_Msg, null, true));
        GattManager.getInstance().addConnectRequest(worker.deviceMac, worker);
    }
}
