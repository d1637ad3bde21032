/*
 * Handles a setting command that has waited too long. If commands are pending and one is current,
 * it logs a warning, fails that command's listener with SettingTimeout, removes the command and
 * calls processNext.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.link.event.LogType;

class SettingTimeoutTask implements Runnable {

    final DeviceSyncState owner;

    SettingTimeoutTask(DeviceSyncState owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A null or empty queue means nothing is waiting, so a timeout that fires late does
        // nothing.
        if (owner.pendingCmds == null || owner.pendingCmds.isEmpty()) return;
        // With pending commands but no current one, nothing is logged, failed or removed.
        if (owner.currentCmd != null) {
            String message = "setting cmd timeout >> " + owner.currentCmd.toString();
            owner.printLogMessage(owner.getGeneralLogInfo(owner.deviceMac, message, LogType.Warning_Message, null, true));
            // The timeout failure is reported to the command's listener, whichever listener it is.
            if (owner.currentCmd.getListener() != null) {
                owner.currentCmd.getListener().onFailure(LSErrorCode.SettingTimeout.getCode());
            }
            owner.removeCmd(owner.currentCmd);
            owner.processNext();
        }

    }
}
