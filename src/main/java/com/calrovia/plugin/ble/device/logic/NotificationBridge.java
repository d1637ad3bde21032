/*
 * Receives ANCS notifications and queues each one on the PushManager's handler, with the message
 * in obj and arg1 set to ancsWhat (7), so it is handled on that handler's thread.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Message;

import com.calrovia.plugin.ble.device.ancs.AncsMessage;
import com.calrovia.plugin.ble.device.ancs.NotificationListener;

class NotificationBridge
  extends NotificationListener
{
  final PushManager manager;
  
  NotificationBridge(PushManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public void onNotification(AncsMessage message)
  {
    Message msg = this.manager.handler.obtainMessage();
    msg.obj = message;
    msg.arg1 = this.manager.ancsWhat;
    this.manager.handler.sendMessage(msg);
  }
}
