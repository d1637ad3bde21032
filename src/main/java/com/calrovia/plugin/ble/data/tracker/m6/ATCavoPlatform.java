/*
 * Builds the set-platform frame; the value defaults to 0x02 and can be changed before toBytes is
 * called.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import java.nio.ByteBuffer;

public class ATCavoPlatform extends ATCavoData {

    private int value = 0x02;
    public int getValue() {
        return value;
    }
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ATCavoPlatform{" +
                "value=" + value +
                '}';
    }

    public ATCavoPlatform() {
        cmd = ATCavoConfigCmd.SetPlatform.getValue();
    }

    @Override
    public byte[] toBytes() {
        // The body is two bytes, the value and then a zero, so the frame is five bytes: command,
        // 0x00 0x02, value, 0x00.
        byte[] data = {(byte) value,0x00};
        ByteBuffer buf = ByteBuffer.allocate(1 + 2 + data.length);
        buf.put((byte) cmd);
        buf.putShort((short) data.length);
        buf.put(data);
        return buf.array();
    }
}
