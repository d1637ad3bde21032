/*
 * Carries one fragment of a message bound for a GATT characteristic. It holds the payload bytes,
 * service and characteristic UUIDs, command code and write mode. It also records this fragment's
 * index and the total fragment count, which together decide whether it is the last frame.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.UUID;

/**
 * 分片数据包装载
 */
public class GattPacket {

    private String msgKey;

    private byte[] data;

    private UUID service;

    private UUID characteristic;

    private int cmd;

    private int length;

    private int writeMode;

    // 当前包序号
    private int frameIndex;

    // 总包数
    private int frameCount;

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setService(UUID service) {
        this.service = service;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(UUID characteristic) {
        this.characteristic = characteristic;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getWriteMode() {
        return writeMode;
    }

    public void setWriteMode(int writeMode) {
        this.writeMode = writeMode;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    @Override
    public String toString() {
        // Formats the payload as hex and the UUIDs through the utility helpers, under the label
        // IBGattPacket.
        return "IBGattPacket{" +
                "msgKey='" + msgKey + '\'' +
                ", data=" + ByteUtils.toHexString(data) +
                ", service=" + UuidUtils.formatUuid(service) +
                ", characteristic=" + UuidUtils.formatUuid(characteristic) +
                ", cmd=" + cmd +
                ", length=" + length +
                ", writeMode=" + writeMode +
                ", frameIndex=" + frameIndex +
                ", frameCount=" + frameCount +
                '}';
    }

    /**
     * True only for a non-null key with at least one character, so an empty string counts as
     * having no key.
     */
    public boolean hasMsgKey() {
        return msgKey != null && msgKey.length() > 0;
    }

    /**
     * Compares the two values for equality only. With frameCount 3, only frameIndex 3 is last and
     * index 2 returns false. Two unset zeros also return true.
     */
    public boolean isLastFrame() {
        return frameCount == frameIndex ;
    }
}
