/*
 * Decodes the backlight frame: the ATDeviceData constructor calls parse, which reads the command
 * byte and then the state byte from a big-endian buffer and keeps them for getState and toString.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Backlight request (0x8C): cmd, then the backlight state byte.
 */
public class ATBacklightData extends ATDeviceData {

    private int state;

    public ATBacklightData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            // A frame of only one byte sets cmd, and then this get throws; the catch prints the
            // trace and state stays 0.
            state = toUnsignedInt(buffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ATBacklightData{" +
                "cmd=" + cmd +
                ", state=" + state +
                '}';
    }
}
