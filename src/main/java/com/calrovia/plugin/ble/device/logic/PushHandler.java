package com.calrovia.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.device.ancs.AncsMessage;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.utils.UuidUtils;

/**
 * Handler on the push thread. The event type travels in arg1 (1 message timeout, 8 call timeout,
 * 6 phone state, 7 notification); what carries the message id, so that timeouts can be removed
 * per id and per message object.
 */
class PushHandler extends Handler {

    final PushManager manager;

    PushHandler(PushManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        // A null message is dropped before arg1 is read.
        if (msg == null) {
            return;
        }
        // A message is sent again once after its first timeout; the second timeout fails it.
        if (msg.arg1 == 1) {
            if (msg.obj instanceof AncsMessage) {
                AncsMessage message = (AncsMessage) msg.obj;
                // The counter lives on the message object, so the timeout of the resent copy
                // reaches this branch with a count of 1.
                if (message.getResendCount() >= 1) {
                    String mac = message.getDeviceMac();
                    manager.printLogMessage(manager.getGeneralLogInfo(mac, "failed to send msg,timeout=" + message.toString(), LogType.Warning_Message, null, true));
                    // Message key type 3 is for a text message and 2 for a call, so each failure
                    // is reported under its own key.
                    manager.notifyPushResult(mac, UuidUtils.buildMsgKey(3, mac), LSErrorCode.ScanTimeout.getCode(), false);
                } else {
                    // The count is raised before the resend, so the next timeout of this object
                    // fails it and does not send again.
                    message.setResendCount(message.getResendCount() + 1);
                    manager.sendNotification(message);
                }
            }
        } else if (msg.arg1 == manager.incomingCallWhat) {
            // A call message is never sent again.
            if (msg.obj instanceof AncsMessage) {
                AncsMessage message = (AncsMessage) msg.obj;
                String mac = message.getDeviceMac();
                manager.printLogMessage(manager.getGeneralLogInfo(mac, "failed to send call msg,timeout=" + message.toString(), LogType.Warning_Message, null, true));
                manager.notifyPushResult(mac, UuidUtils.buildMsgKey(2, mac), LSErrorCode.ScanTimeout.getCode(), false);
            }
        } else if (msg.arg1 == manager.phoneStateWhat) {
            try {
                // arg2 carries the call state and obj the number; a wrong type or any error in
                // handling is only logged.
                manager.handleCallState(msg.arg2, (String) msg.obj);
            } catch (Exception e) {
                manager.printLogMessage(manager.getAdvancedLogInfo(null, "faield to parsing phone state message,has exception >> {" + e.toString() + "}", LogType.Warning_Message, null, false));
                e.printStackTrace();
            }
        } else if (msg.arg1 == manager.ancsWhat) {
            // Any other object under this event type is ignored.
            if (msg.obj instanceof AncsMessage) {
                manager.broadcastNotification((AncsMessage) msg.obj);
            }
        }
    }
}
