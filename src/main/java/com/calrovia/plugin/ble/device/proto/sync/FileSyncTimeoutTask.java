/*
 * Fires 15 seconds after an app-initiated command when no handled reply has cancelled it. It logs
 * the session state, and ends the session with a Timeout completion only if it is still Syncing.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import com.calrovia.plugin.ble.data.tracker.file.ATFileCmd;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCompleted;
import com.calrovia.plugin.ble.data.tracker.file.ATFileRespState;
import com.calrovia.plugin.ble.link.event.LogType;

class FileSyncTimeoutTask implements Runnable {

    final FileSyncSession owner;

    FileSyncTimeoutTask(FileSyncSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String msg = "";
        String sessionId = "#";
        if (this.owner.fileSummary != null) {
            // The session id is logged in hex, for example 10 becomes "0A"; "#" is logged when
            // there is no summary.
            sessionId = String.format("%02X", this.owner.fileSummary.getSessionId());
        }
        msg = "#onFileSyncTimeout.State=" + this.owner.fileState + "; sessionId=" + sessionId;
        this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceId, msg, LogType.File_Message, null, true));
        // A session that already finished holds its final state here, so a late timer run does
        // nothing.
        if (this.owner.fileState == ATFileRespState.Syncing) {
            ATFileCompleted atFileCompleted = new ATFileCompleted(ATFileCmd.AppCancel);
            atFileCompleted.setState(ATFileRespState.Timeout);
            atFileCompleted.setFileCmd(ATFileCmd.AppCancel);
            this.owner.onFileCompleted(atFileCompleted);
        }
    }
}
