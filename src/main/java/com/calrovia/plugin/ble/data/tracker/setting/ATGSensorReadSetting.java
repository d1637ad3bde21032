/*
 * Builds a G-sensor read request from an operation code: a command byte, two bytes of 1, the
 * opcode, then the bytes that ByteUtils.copy returns for a one-element array holding the same
 * opcode.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * G-Sensor读取设置
 */
public class ATGSensorReadSetting extends LSDeviceSyncSetting {

    private int opCode;

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    @Override
    public String toString() {
        return "ATGSensorReadSetting{" +
                "opCode=" + opCode +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        byte[] values = new byte[1];
        values[0] = (byte) opCode;

        byte[] encrypt = ByteUtils.copy(values);
        // The 20-byte buffer is larger than the frame. Copying up to position drops the unused
        // tail, giving five bytes when the copy returns one byte.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) getCmd());
        buffer.put((byte) 1);
        buffer.put((byte) 1);
        buffer.put((byte) opCode);
        buffer.put(encrypt);

        return Arrays.copyOf(buffer.array(), buffer.position());
    }


    @Override
    public int getCmd() {
        cmd = 0x84;
        return cmd;
    }
}
