/*
 * Posted after the last init-response frame is written; runs the next workflow step.
 */
package com.calrovia.plugin.ble.device.proto.a6;

class WriteInitRetryTask implements Runnable {

	final ScaleA6Protocol owner;

	WriteInitRetryTask(ScaleA6Protocol owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.executeStep(owner.getNextWorkingflow());
	}
}
