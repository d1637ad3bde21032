/*
 * Runnable that the scale protocol posts on its worker handler after a delay. When it runs, it
 * moves the handshake on from the UTC-time step to the next step, or only logs a warning if the
 * workflow is elsewhere.
 */
package com.calrovia.plugin.ble.device.proto.handshake;

import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.link.event.LogType;

/**
 * 发送断开命令
 * Command to disconnect
 *
 */
class DelayedDisconnectTask implements Runnable {

    final WeightScaleProtocol protocol;

    DelayedDisconnectTask(WeightScaleProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void run() {
        // Acts only at WRITE_UTC_TIME, so a post that fires after the step has changed just logs
        // the current step.
        if (this.protocol.currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
            protocol.printLogMessage(this.protocol.getAdvancedLogInfo(this.protocol.mDeviceAddress, "#SendCmd.Disconnect", LogType.Warning_Message, null, true));
            protocol.executeWorkflow(this.protocol.getNextWorkingflow());
        } else {
            protocol.printLogMessage(this.protocol.getAdvancedLogInfo(this.protocol.mDeviceAddress, "failed to send disconnect cmd,status error=" + protocol.currentWorkingflow, LogType.Warning_Message, null, true));
        }
    }
}
