/*
 * A5DeviceProtocol posts this delayed task 2000 ms after the last burn-code frame is written; when
 * it runs, it logs and cancels the device connection.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;

/**
 * 二维码校验任务
 */
class BurnCodeCheckTask implements Runnable {
    final A5DeviceProtocol outer;

    BurnCodeCheckTask(A5DeviceProtocol outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.printLogMessage(outer.getGeneralLogInfo(outer.mDeviceAddress, "start burn code checkin.", LogType.Warning_Message, null, true));
        outer.cancelDeviceConnected(DisconnectReason.Cancel);
    }
}
