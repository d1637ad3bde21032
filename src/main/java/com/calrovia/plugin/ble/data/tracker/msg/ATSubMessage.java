/*
 * Encodes one message element as a type-length-value record: one element byte, a little-endian
 * 16-bit length, then the payload bytes.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 消息项
 */
public class ATSubMessage {
    private ATMsgElement element;
    private int len;
    private byte[] msgBytes;

    public ATMsgElement getElement() {
        return element;
    }

    public void setElement(ATMsgElement element) {
        this.element = element;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getMsgBytes() {
        return msgBytes;
    }

    public void setMsgBytes(byte[] msgBytes) {
        this.msgBytes = msgBytes;
    }

    @Override
    public String toString() {
        return "ATSubMessage{" +
                "element=" + element +
                ", len=" + len +
                ", msgBytes=" + Arrays.toString(msgBytes) +
                '}';
    }

    public ATSubMessage(ATMsgElement element) {
        this.element = element;
    }

    /**
     * Returns null when no element or no payload is set; otherwise it builds a record of payload
     * length plus 3 bytes, so a 5-byte payload gives 8 bytes.
     */
    public byte[] toBytes() {
        if (element == null)
            return null;
        if (msgBytes == null || msgBytes.length == 0)
            return null;
        // len is overwritten from the payload on every call, so a value given through setLen does
        // not reach the output.
        this.len = msgBytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + len).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) element.getValue());
        buffer.putShort((short) len);
        buffer.put(msgBytes);
        return buffer.array();
    }
}
