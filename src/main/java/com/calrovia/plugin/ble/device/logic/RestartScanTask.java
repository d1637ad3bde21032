/*
 * Asks the scan controller to restart scanning. When the controller's scan handler exists and
 * Bluetooth is enabled, it logs the pause time divided by 1000 with the scan mode and sends the
 * handler a message with arg1 set to 1; otherwise it does nothing.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Message;

import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.event.Logger;

class RestartScanTask
  implements Runnable
{
  final LSScanController controller;
  
  RestartScanTask(LSScanController controller)
  {
    this.controller = controller;
  }
  
  @Override
  public void run()
  {
    if ((this.controller.mScanHandler != null) && (BluetoothController.getInstance().isEnabled()))
    {
      Logger.log(this, "restart scan,pauses time:" + this.controller.getPausesTime() / 1000L + " s" + "; scanMode=" + this.controller.mScanMode, 2);
      Message msg = this.controller.mScanHandler.obtainMessage();
      msg.arg1 = 1;
      this.controller.mScanHandler.sendMessage(msg);
    }
  }
}
