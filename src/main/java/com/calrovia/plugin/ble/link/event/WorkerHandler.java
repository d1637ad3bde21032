/*
 * Runs on the given looper and writes lines through its LogWorker. With arg1 1, it writes a
 * Start_Record line: the String from obj, or "#" if obj is not a String, followed by "-{",
 * getDeviceMac() and "}". With arg1 8, it writes the EventMessage in obj. Any other arg1 is
 * ignored.
 */
package com.calrovia.plugin.ble.link.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class WorkerHandler extends Handler {
    final LogWorker worker;

    public WorkerHandler(LogWorker worker, Looper looper) {
        super(looper);
        this.worker = worker;
    }


    @Override
    public void handleMessage(Message msg) {
        if (msg == null) return;

        // arg1: 1 starts a record, 8 writes a dispatched event
        if (1 == msg.arg1) {
            Object obj = msg.obj;
            String msgFlag = "#";
            if (obj != null && obj instanceof String) {
                msgFlag = (String) obj;
            }
            msgFlag = msgFlag + "-{" + worker.getDeviceMac() + "}";
            EventMessage eventMessage = new EventMessage(LogType.Start_Record, true, msgFlag, null);
            worker.write(worker.mac, eventMessage.format(false));
        } else if (8 == msg.arg1) {
            EventMessage eventMessage = (EventMessage) msg.obj;

            // The stopped flag is updated before formatting, so the service event itself is
            // formatted with the new state.
            if (LogType.Start_Service == eventMessage.getEventType()) {
                worker.stopped = false;
            } else if (LogType.Stop_Service == eventMessage.getEventType()) {
                worker.stopped = true;
            }

            worker.write(worker.mac, eventMessage.format(worker.stopped));
        }

    }
}
