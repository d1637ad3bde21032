/*
 * Encodes a request to delete messages from a device. The frame holds command 0x90, two 0x01
 * bytes, option 0xC001, a 0x01 byte, the remove mode and the message type. A 4-byte id follows in
 * MessageId mode, and 4-byte start and end times follow in Time mode. getMsgKey prefixes the
 * superclass key with "257-".
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** 删除消息 */
public class ATMsgRemoveSetting extends LSDeviceSyncSetting {
    /** 删除特定消息，删除消息时间段的消息或者删除全部消息 */
    private ATMsgRemove removeOp;
    /** remove by message id. */
    private int value;
    /** 消息类型.*/
    private int msgType;

    /**
     * Both times are sent only in Time mode, each cast to int so that only the low 32 bits go out.
     */
    private long startUtc;
    private long endUtc;

    public long getStartUtc() {
        return startUtc;
    }

    public void setStartUtc(long startUtc) {
        this.startUtc = startUtc;
    }

    public long getEndUtc() {
        return endUtc;
    }

    public void setEndUtc(long endUtc) {
        this.endUtc = endUtc;
    }

    public ATMsgRemove getRemoveOp() {
        return removeOp;
    }

    public void setRemoveOp(ATMsgRemove removeOp) {
        this.removeOp = removeOp;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ATMsgRemoveSetting{" +
                ", removeOp=" + removeOp +
                ", value=" + value +
                ", msgType=" + msgType +
                '}';
    }

    public ATMsgRemoveSetting(ATMsgRemove removeOp, int msgType, int value) {
        this.removeOp = removeOp;
        // A message type of zero or below is replaced by 1, so the type byte is never 0 unless
        // msgType is changed later through the setter.
        this.msgType  =  msgType > 0 ? msgType : 1;
        this.value = value;
    }
    @Override
    public byte[] encodeCmdBytes() {
        // No frame is built without a remove mode.
        if(this.removeOp == null) return null;
        ByteBuffer buffer = ByteBuffer.allocate(30).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) getCmd());
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x01);
        int optValue = 0xC000 | ATMsgOptions.PushMessage.getValue();
        buffer.putShort((short) optValue);
        buffer.put((byte) 0x01);
        buffer.put((byte) removeOp.getValue());
        buffer.put((byte) msgType);
        // Frames are 12 bytes for MessageId, 16 for Time and 8 for All, out of a 30-byte buffer
        // that the final copy trims.
        if(ATMsgRemove.MessageId == removeOp) {
            buffer.putInt(value);
        }

        if(ATMsgRemove.Time == removeOp) {
            buffer.putInt((int) startUtc);
            buffer.putInt((int) endUtc);
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        cmd = 0x90;
        return cmd;
    }

    @Override
    public String getMsgKey() {
        String superKey = super.getMsgKey();
        return String.format("%02d-%s", 257, superKey);
    }
}
