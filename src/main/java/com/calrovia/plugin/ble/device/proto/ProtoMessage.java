/*
 * Wraps one DeviceOperationState action. The constructor routes through setAction, and toString
 * labels the value with the IProtoMessage prefix.
 */
package com.calrovia.plugin.ble.device.proto;

public class ProtoMessage {
    private DeviceOperationState action;

    public ProtoMessage(DeviceOperationState action) {
        setAction(action);
    }

    public DeviceOperationState getAction() {
        return action;
    }

    public void setAction(DeviceOperationState action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "IProtoMessage [action=" + action + "]";
    }

}
