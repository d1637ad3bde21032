/*
 * Builds the three-byte sync request frame: the command byte taken from an ATCavoDataCmd, then a
 * two-byte length of zero with no payload.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import java.nio.ByteBuffer;

/**
 *  同步数据
 */

public class ATCavoSync extends ATCavoData {

    @Override
    public String toString() {
        return "ATCavoSync{" +
                ", cmd=" + cmd +
                '}';
    }


    public ATCavoSync(ATCavoDataCmd cmd) {
        this.cmd = cmd.getValue();
    }


    /**
     *  同步数据指令（数据长度为0）
     */
    @Override
    public byte[] toBytes() {
        // The one-byte command plus the two-byte length field is 3 bytes in all. ByteBuffer is
        // big-endian by default, so the zero length goes out as 0x00 0x00.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2);
        buffer.put((byte) cmd);
        buffer.putShort((short) 0);
        return buffer.array();
    }

}
