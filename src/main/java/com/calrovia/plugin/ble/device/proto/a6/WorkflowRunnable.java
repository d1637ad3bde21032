/*
 * Runnable that, each time it runs, asks the protocol for its next workflow step and hands that
 * step back to the same protocol.
 */
package com.calrovia.plugin.ble.device.proto.a6;

class WorkflowRunnable implements Runnable {
    final WeightScaleProtocol protocol;

    WorkflowRunnable(com.calrovia.plugin.ble.device.proto.a6.WeightScaleProtocol device) {
        this.protocol = device;
    }

    @Override
    public void run() {
        protocol.handleWorkflowStep(protocol.getNextWorkingflow());
    }
}
