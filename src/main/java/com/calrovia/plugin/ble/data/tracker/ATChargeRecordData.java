/*
 * Parses a charge record page: a seven-byte header of command, remaining count, offset and record
 * count, then one four-byte UTC per charge, collected into chargeUtcs. The ATDeviceData
 * constructor runs parse, and a null or empty frame leaves every field at its default and the list
 * null.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Charge records (0x87): cmd, 2-byte remain count, 2-byte data offset, 2-byte data size,
 * then the 4-byte UTC of each charge.
 */
public class ATChargeRecordData extends ATDeviceData {

    private int remainCount;
    private int dataOffset;
    private int dataSize;
    private List<Long> chargeUtcs;

    public ATChargeRecordData(byte[] data) {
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
            remainCount = toUnsignedInt(buffer.getShort());
            dataOffset = toUnsignedInt(buffer.getShort());
            dataSize = toUnsignedInt(buffer.getShort());
            // The list is created after the header, so a frame under seven bytes throws before
            // this line and the list stays null.
            chargeUtcs = new ArrayList<>();
            // Reads up to dataSize whole UTCs and drops trailing bytes fewer than four; for
            // example, dataSize 3 with 10 payload bytes gives two UTCs.
            while (buffer.remaining() >= 4 && chargeUtcs.size() < dataSize) {
                // The mask turns 0x80000000 into 2147483648 instead of a negative number.
                chargeUtcs.add(buffer.getInt() & 0xFFFFFFFFL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRemainCount() {
        return remainCount;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataSize() {
        return dataSize;
    }

    public List<Long> getChargeUtcs() {
        return chargeUtcs;
    }

    @Override
    public String toString() {
        return "ATChargeRecordData{" +
                "cmd=" + cmd +
                ", remainCount=" + remainCount +
                ", dataOffset=" + dataOffset +
                ", dataSize=" + dataSize +
                ", chargeUtcs=" + chargeUtcs +
                '}';
    }
}
