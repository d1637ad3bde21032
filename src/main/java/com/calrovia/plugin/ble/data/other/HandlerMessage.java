/*
 * Mutable envelope filled field by field. Each of the three fields stays null until its setter is
 * called, so a message may carry only an address and a state, or only an address and data.
 */
package com.calrovia.plugin.ble.data.other;

import com.calrovia.plugin.ble.data.LSConnectState;

/**
 * Carried as Message.obj to the sync handler: the device address with a connect state or a
 * data object.
 */
public class HandlerMessage {

    private String macAddress;
    private LSConnectState connectState;
    /**
     * This is an untyped payload, so the receiver must cast it back to whatever type the sender
     * stored.
     */
    private Object data;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public LSConnectState getConnectState() {
        return connectState;
    }

    public void setConnectState(LSConnectState connectState) {
        this.connectState = connectState;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "HandlerMessage [macAddress=" + macAddress + ", connectState=" + connectState + ", data=" + data + "]";
    }
}
