/*
 * Mutable message describing one operation on a BLE device: its key, target MAC, command code,
 * payload, and an operation type fixed at construction.
 */
package com.calrovia.plugin.ble.link;

import java.util.Arrays;

public class PushMessage {

    protected String msgKey;

    protected String deviceMac;

    protected int cmd;

    /**
     * This is held by reference, not copied, so later changes to the caller's array show up in
     * this message.
     */
    protected byte[] data;

    /**
     * This is set only by the constructor; with no setter, the type cannot change after creation.
     */
    protected OperationType msgType; //read,write..;

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public OperationType getMsgType() {
        return msgType;
    }

    public PushMessage(OperationType msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the element values of data, or "null" when data is null.
        return "IBPushMessage{" +
                "msgKey='" + msgKey + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", cmd=" + cmd +
                ", data=" + Arrays.toString(data) +
                ", msgType=" + msgType +
                '}';
    }


}
