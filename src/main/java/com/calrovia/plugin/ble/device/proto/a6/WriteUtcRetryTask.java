package com.calrovia.plugin.ble.device.proto.a6;

import com.calrovia.plugin.ble.device.proto.DeviceOperationState;

/**
 * Moves past the UTC step without waiting for a device reply, unless a setting reply has already
 * moved the flow on.
 */
class WriteUtcRetryTask implements Runnable {

	final ScaleA6Protocol owner;

	WriteUtcRetryTask(ScaleA6Protocol owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
			owner.executeStep(owner.getNextWorkingflow());
		}
	}
}
