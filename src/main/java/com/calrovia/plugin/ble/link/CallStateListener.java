/*
 * Phone-state listener that does nothing while PhoneCallHandler.listener is null. Otherwise it
 * logs and broadcasts each call-state change, unless PhoneCallHandler.isSuppressed says to skip it
 * for this owner, and then always forwards the state and number to that shared listener.
 */
package com.calrovia.plugin.ble.link;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;

class CallStateListener extends PhoneStateListener {
    final TelephonyManager telephonyManager;
    final PhoneCallHandler owner;

    CallStateListener(PhoneCallHandler owner, TelephonyManager manager) {
        super();
        this.owner = owner;
        this.telephonyManager = manager;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (PhoneCallHandler.listener == null) {
            return;
        }
        if (!PhoneCallHandler.isSuppressed(owner, state)) {
            // The value 100 survives only when no TelephonyManager was given; otherwise the
            // manager's current call state replaces it, and buildMessage receives it alongside the
            // callback's state.
            int changeState = 100;
            if (telephonyManager != null) {
                changeState = telephonyManager.getCallState();
            }
            String msg = owner.buildMessage(state, changeState, incomingNumber);
            Logger.log(this, msg, 3);
            LogManager.getInstance().sendMessage(null, LogType.Broadcast_Message, true, msg, null);
        }

        // Both branches forward the same value, because in the ringing branch the constant equals
        // state.
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            PhoneCallHandler.listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, incomingNumber);
        } else {
            PhoneCallHandler.listener.onCallStateChanged(state, incomingNumber);
        }
    }
}
