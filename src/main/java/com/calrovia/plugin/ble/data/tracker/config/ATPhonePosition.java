/*
 * Holds the on/off flag for the phone-position setting under the fixed tag 0x32. It is decoded
 * from the first payload byte and encoded as a three-byte tag-length-value command.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATPhonePosition extends ATConfigItem {

    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ATPhonePosition{" +
                "enable=" + enable +
                '}';
    }

    public ATPhonePosition(byte[] bytes) {
        this.type = 0x32;
        // A null payload throws NullPointerException and an empty one throws
        // BufferUnderflowException. Both are caught, so enable stays false, while type has already
        // been set to 0x32.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            int temP = ByteUtils.toUnsigned(buffer.get());
            // Only 0x01 means enabled, and any other first byte reads as disabled.
            enable = temP == 0x01;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public ATPhonePosition(boolean enable) {
        this.enable = enable;
        this.type = 0x32;
    }

    @Override
    public int countOfItem() {
        return 1;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Scratch buffer: copyOf trims the result to the three bytes written, for example {0x32,
        // 0x01, 0x01} when enable is true.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        buffer.put((byte) 1);
        buffer.put(enable ? (byte) 0x01 : (byte) 0x00);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        return 0;
    }
}
