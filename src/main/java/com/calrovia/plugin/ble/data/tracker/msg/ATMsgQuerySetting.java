/*
 * Encodes a fixed 8-byte query frame: command 0x90, two 0x01 bytes, option 0xC001, the bytes 0x02
 * and 0x00, then the message type byte. getMsgKey prefixes the superclass key with "258-", so
 * query requests are kept apart from the remove requests keyed "257-".
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** 查询消息 */
public class ATMsgQuerySetting extends LSDeviceSyncSetting {
    /** 消息类型.*/
    private int msgType;

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public ATMsgQuerySetting(int msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        return "ATMsgQuerySetting{" +
                "msgType=" + msgType +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Only 8 of the 20 allocated bytes are written, and the copy at the end trims the rest.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) getCmd());
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x01);
        int optValue = 0xC000 | ATMsgOptions.PushMessage.getValue();
        buffer.putShort((short) optValue);
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x00);
        // Only the low 8 bits of msgType are sent.
        buffer.put((byte) msgType);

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
        return String.format("%02d-%s", 258, superKey);

    }
}
