/*
 * Parses a nine-byte flash range frame: type, start address and end address. Unlike the other
 * tracker frames here, parse reads no command byte, so the first byte becomes type and cmd, which
 * toString still prints, is never set by parse.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Flash range: type byte, 4-byte start address, 4-byte end address (the mirror of ATFlashSetting's frame).
 */
public class ATFlashData extends ATDeviceData {

    private int type;
    private int startAddress;
    private int endAddress;

    public ATFlashData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            type = toUnsignedInt(buffer.get());
            // Addresses are read as signed ints without a mask, so an address of 0x80000000 or
            // above comes out negative.
            startAddress = buffer.getInt();
            endAddress = buffer.getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getType() {
        return type;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public int getEndAddress() {
        return endAddress;
    }

    @Override
    public String toString() {
        return "ATFlashData{" +
                "cmd=" + cmd +
                ", type=" + type +
                ", startAddress=" + startAddress +
                ", endAddress=" + endAddress +
                '}';
    }
}
