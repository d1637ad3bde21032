/*
 * Runs when a GATT operation takes too long. If the processor still has queued events, a listener
 * and a current event, it logs a warning with that event. It then hands the same event to the
 * listener's timeout callback.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.link.event.LogType;

/**
 * Gatt事件超时任务
 */
class GattTimeoutTask implements Runnable {

    final GattEventProcessor handler;

    GattTimeoutTask(GattEventProcessor handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.eventQueue == null || this.handler.eventQueue.size() == 0) {
            return;
        } else if (this.handler.eventListener == null || this.handler.currentEvent == null) {
            return;
        }
        String logInfo = "#Event.Timeout=" + this.handler.currentEvent.toString();
        // 打印超时日志
        this.handler.printLogMessage(this.handler.getGeneralLogInfo(this.handler.macAddress, logInfo, LogType.Warning_Message, null, true));
        this.handler.eventListener.onOperationTimeout(this.handler.currentEvent);
    }
}
