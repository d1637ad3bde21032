/*
 * Sends one HeartBeat setting through the scale protocol, then asks it to schedule the next run,
 * which only happens while the device stays connected.
 */
package com.calrovia.plugin.ble.device.proto.crypto;

import com.calrovia.plugin.ble.data.scale.HWScaleCmd;
import com.calrovia.plugin.ble.data.scale.HWScaleSetting;

class HeartBeatTask implements Runnable {
	final HWScaleProtocol protocol;

	HeartBeatTask(HWScaleProtocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public void run() {
		HWScaleSetting setting = new HWScaleSetting(HWScaleCmd.HeartBeat);
		protocol.sendSetting(setting);
		//重新安排下一次心跳包
		protocol.scheduleHeartBeat();
	}
}
