/*
 * Runnable posted to delay the disconnect command: it advances the HandshakeProtocol workflow only
 * while that protocol is still at WRITE_UTC_TIME, and otherwise logs a warning naming the current
 * step.
 */
package com.calrovia.plugin.ble.device.proto.handshake;

import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.link.event.LogType;

class DisconnectTask implements Runnable{

    final HandshakeProtocol protocol;

    DisconnectTask(HandshakeProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void run() {
        // The task runs 3000 ms after it is posted and can be re-posted, so the workflow step may
        // have changed by the time it runs.
        boolean pass = protocol.currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME;
        if (pass) {
            protocol.printLogMessage(protocol.getAdvancedLogInfo(protocol.mDeviceAddress, "#SendCmd.Disconnect", LogType.Warning_Message, null,
                    true));
            protocol.executeWorkflow(protocol.getNextWorkingflow());
        } else {
            String msg = "failed to send disconnect cmd,status error=" + protocol.currentWorkingflow;
            protocol.printLogMessage(protocol.getAdvancedLogInfo(protocol.mDeviceAddress, msg, LogType.Warning_Message, null,
                    true));
        }
    }
}
