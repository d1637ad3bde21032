/*
 * Turns BLE scan callbacks into messages on the controller's scan handler, so both are processed
 * on the handler's thread. Each non-null result is sent with arg1 set to 3 and the result in obj,
 * and scan completion is sent with arg1 set to 4 when the handler exists.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Message;

import com.calrovia.plugin.ble.data.other.BleScanResults;
import com.calrovia.plugin.ble.link.BleScanCallback;

class ScanResultCallback
  extends BleScanCallback
{
  final LSScanController controller;
  
  ScanResultCallback(LSScanController controller)
  {
    this.controller = controller;
  }
  
  @Override
  public void onScanResults(BleScanResults result)
  {
    // A null result is dropped without sending any message.
    if (result == null) {
      return;
    }
    Message msg = this.controller.mScanHandler.obtainMessage();
    msg.arg1 = 3;
    msg.obj = result;
    this.controller.mScanHandler.sendMessage(msg);
  }
  
  @Override
  public void onScanFinished()
  {
    if (this.controller.mScanHandler != null)
    {
      Message msg = this.controller.mScanHandler.obtainMessage();
      msg.arg1 = 4;
      this.controller.mScanHandler.sendMessage(msg);
    }
  }
}
