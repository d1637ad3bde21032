/*
 * Posted 500 ms after the auth response is written; runs whichever step is then current.
 */
package com.calrovia.plugin.ble.device.proto.a6;

class WriteAuthRetryTask implements Runnable {

	final ScaleA6Protocol owner;

	WriteAuthRetryTask(ScaleA6Protocol owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.executeStep(owner.currentWorkingflow);
	}
}
