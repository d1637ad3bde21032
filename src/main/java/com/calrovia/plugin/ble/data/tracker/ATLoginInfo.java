/*
 * Decodes the device's login packet into cmd and an unsigned 32-bit random number. stateOfBond is
 * not read from the packet and changes only through its setter.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Login packet content (0xA0): cmd, then a 4-byte random number from the device.
 */
public class ATLoginInfo extends ATDeviceData {

    private long randomNumber;
    /**
     * Stays 0 until setStateOfBond is called, because parse never touches it.
     */
    private int stateOfBond;

    public ATLoginInfo(byte[] data) {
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
            // The mask keeps the number unsigned. A packet shorter than five bytes fails here, the
            // exception is caught below, and randomNumber stays 0.
            randomNumber = buffer.getInt() & 0xFFFFFFFFL;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getRandomNumber() {
        return randomNumber;
    }

    public int getStateOfBond() {
        return stateOfBond;
    }

    public void setStateOfBond(int stateOfBond) {
        this.stateOfBond = stateOfBond;
    }

    @Override
    public String toString() {
        return "ATLoginInfo{" +
                "cmd=" + cmd +
                ", randomNumber=" + randomNumber +
                ", stateOfBond=" + stateOfBond +
                '}';
    }
}
