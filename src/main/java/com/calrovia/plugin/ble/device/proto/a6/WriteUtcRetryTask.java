package com.calrovia.plugin.ble.device.proto.a6;

/**
 * Moves past the UTC step without waiting for a device reply.
 */
class WriteUtcRetryTask implements Runnable {

	final ScaleA6Protocol owner;

	WriteUtcRetryTask(ScaleA6Protocol owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.executeStep(owner.getNextWorkingflow());
	}
}
