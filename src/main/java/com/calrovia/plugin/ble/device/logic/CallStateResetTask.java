/*
 * Logs a warning with the manager's current call state and then forces it back to 0;
 * PhoneCallListener schedules it 60 seconds after a ringing state.
 */
package com.calrovia.plugin.ble.device.logic;

import com.calrovia.plugin.ble.link.event.LogType;

class CallStateResetTask
  implements Runnable
{
  final PushManager manager;
  
  CallStateResetTask(PushManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    this.manager.printLogMessage(this.manager.getSupperLogInfo(null, "reset phone state:" + this.manager.callState, LogType.Warning_Message, null, true));
    this.manager.callState = 0;
  }
}
