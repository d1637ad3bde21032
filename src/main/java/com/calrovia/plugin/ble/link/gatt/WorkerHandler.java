/*
 * Handler on the worker's own thread looper. Each message goes to the gatt handler current when
 * the message is delivered, and is dropped if there is none.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class WorkerHandler extends Handler 
{
    final GattConnectionWorker worker;
    public WorkerHandler(GattConnectionWorker worker, Looper looper) {
        super(looper);
        this.worker = worker;
    }

    @Override
    public void handleMessage(Message msg) {
        if (worker.gattHandler != null) {
            worker.gattHandler.postHandleMessage(msg);
        }
    }
}
