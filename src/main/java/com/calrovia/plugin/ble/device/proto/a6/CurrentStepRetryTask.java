/*
 * When run, asks the owner WeightScaleProtocol to handle its current workflow step once more.
 */
package com.calrovia.plugin.ble.device.proto.a6;

class CurrentStepRetryTask implements Runnable {

	final WeightScaleProtocol owner;

	CurrentStepRetryTask(WeightScaleProtocol owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.handleWorkflowStep(owner.currentWorkingflow);
	}
}
