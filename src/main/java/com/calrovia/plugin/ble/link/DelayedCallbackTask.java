/*
 * Runnable that delivers a deferred ringing notification. It acts only while
 * PhoneCallHandler.pendingDelay is nonzero and a listener is set; it then logs and broadcasts the
 * time and reports CALL_STATE_RINGING with pendingNumber.
 */
package com.calrovia.plugin.ble.link;

import android.telephony.TelephonyManager;

import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.utils.DateUtils;

import java.util.Date;

final class DelayedCallbackTask implements Runnable {
    @Override
    public void run() {
        if (PhoneCallHandler.pendingDelay == 0) {
            return;
        }

        if (PhoneCallHandler.listener != null) {
            String msg = "delay callback:" + PhoneCallHandler.pendingNumber + " >>time=" + DateUtils.defaultDateFormat.format(new Date(System.currentTimeMillis()));
            Logger.log(this, msg, 3);
            LogManager.getInstance().sendMessage(null, LogType.Broadcast_Message, true, msg, null);
            // The delay is cleared before the callback runs, so another run of this task stops at
            // the zero check instead of reporting the same call twice.
            PhoneCallHandler.pendingDelay = 0;

            PhoneCallHandler.listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, PhoneCallHandler.pendingNumber);
        }

    }
}
