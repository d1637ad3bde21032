/*
 * Builds a one-byte-opcode read request for a device sync. encodeCmdBytes calls getCmd for the
 * 0x83 header, writes a count byte and a length byte, then the opcode byte and a one-byte array
 * copied from the opcode.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATNtcReadSetting extends LSDeviceSyncSetting {
    //1字节指令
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
        byte[] value = ByteUtils.copy(new byte[]{(byte) opCode});
        ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) getCmd());//Header
        byteBuffer.put((byte) 0x01);//VlanCount
        byteBuffer.put((byte) 1);
        // The byte cast keeps only the low eight bits of opCode, so 0x105 is written as 0x05.
        byteBuffer.put((byte) opCode);
        byteBuffer.put(value);
        // Only the bytes actually written are returned, not the full 20-byte buffer.
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }

    @Override
    public int getCmd() {
        // Like getCmd elsewhere here, this sets the inherited cmd field as a side effect before
        // returning it.
        cmd = 0x83;
        return cmd;
    }

}
