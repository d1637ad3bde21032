/*
 * Single callback that receives a DeviceContext for each push-message notification.
 */
package com.calrovia.plugin.ble.device.logic.push;

/**
 * Push message listener
 *
 */
public interface IPushMessageListener {

	void onPushMessageNotify(DeviceContext message);

}
