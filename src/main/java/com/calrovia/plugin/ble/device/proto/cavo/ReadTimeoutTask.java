/*
 * Runs when a device information read takes too long. It logs the owner's current step and, if the
 * owner is still in READ_DEVICE_INFO, moves it to the next step and reports the device info
 * gathered so far.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.link.event.LogType;

class ReadTimeoutTask implements Runnable {

    final CavoSyncWorker owner;

    ReadTimeoutTask(CavoSyncWorker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String logInfo = "#ReadTask.Timeout" + owner.mDeviceAddress + "; Tag=" + owner.currentWorkingflow;
        owner.printLogMessage(owner.getGeneralLogInfo(owner.mDeviceAddress, logInfo, LogType.Warning_Message, null, true));
        if (owner.currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
            owner.executeWorkingflow(owner.getNextWorkingflow());
            owner.callbackDeviceData(owner.mDeviceInfo);
        }
    }
}
