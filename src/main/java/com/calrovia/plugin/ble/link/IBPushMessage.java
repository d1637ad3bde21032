/*
 * Mutable holder for one pushed message: key, device MAC, command number, raw payload and
 * category. Only the category is set by the constructor; the other fields stay null or zero until
 * their setters run.
 */
package com.calrovia.plugin.ble.link;

import java.util.Arrays;

/**
 * 消息推送 内容
 */
public class IBPushMessage {

    protected String msgKey;       // 消息id
    protected String deviceMac;   //设备macAddress
    protected int cmd;  //消息参数命令CMD
    protected byte[] data; //消息本体内容
    protected IBMessageCategory msgType; //消息类型

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public String getDeviceMac() {
        return deviceMac;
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

    /**
     * Keeps the caller's array itself, so later writes to that array show up in this message.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public IBMessageCategory getMsgType() {
        return msgType;
    }

    public void setMsgType(IBMessageCategory msgType) {
        this.msgType = msgType;
    }

    public IBPushMessage(IBMessageCategory category) {
        this.msgType = category;
    }


    @Override
    public String toString() {
        // Arrays.toString lists payload bytes one by one, for example [1, -2], and prints null
        // when no payload is set.
        return "IBPushMessage{" +
                "msgKey='" + msgKey + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", cmd=" + cmd +
                ", data=" + Arrays.toString(data) +
                ", msgType=" + msgType +
                '}';
    }
}
