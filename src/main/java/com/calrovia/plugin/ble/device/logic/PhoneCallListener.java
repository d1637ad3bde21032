/*
 * Forwards phone call state changes to the PushManager's handler as messages with arg1 set to
 * phoneStateWhat (6), the state in arg2 and the incoming number in obj.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Message;
import android.telephony.PhoneStateListener;

class PhoneCallListener
  extends PhoneStateListener
{
  final PushManager manager;
  
  PhoneCallListener(PushManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public void onCallStateChanged(int state, String incomingNumber)
  {
    // Every change cancels the pending call-state reset, and a state of 1 re-arms it for 60 s, so
    // a ring that is never followed by another state still clears callState.
    this.manager.handler.removeCallbacks(this.manager.resetCallStateTask);
    if (state == 1) {
      this.manager.handler.postDelayed(this.manager.resetCallStateTask, 60000L);
    }
    Message msg = this.manager.handler.obtainMessage();
    msg.obj = incomingNumber;
    msg.arg2 = state;
    msg.arg1 = this.manager.phoneStateWhat;
    this.manager.handler.sendMessage(msg);
  }
}
