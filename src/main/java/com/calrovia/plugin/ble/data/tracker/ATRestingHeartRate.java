/*
 * Decodes resting heart-rate records into two parallel lists, utcs and heartRates; entries at the
 * same index come from the same six-byte item. The seven-byte header gives cmd and three unsigned
 * shorts. Only dataSize limits how many items are read, while remainCount and dataOffset are just
 * stored.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Resting heart rate (0x85): cmd, 2-byte remain count, 2-byte data offset, 2-byte data size,
 * then 6-byte items: 4-byte UTC, one reserved byte, heart-rate byte. UTCs and heart rates are kept in step.
 */
public class ATRestingHeartRate extends ATDeviceData {

    private int remainCount;
    private int dataOffset;
    private int dataSize;
    private List<Long> utcs;
    private List<Integer> heartRates;

    public ATRestingHeartRate(byte[] data) {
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
            utcs = new ArrayList<>();
            heartRates = new ArrayList<>();
            // Requiring six bytes per pass means no read inside the loop can underflow, so both
            // lists always grow together. With dataSize 4 and 19 bytes after the header, three
            // items are read and one byte is left over.
            while (buffer.remaining() >= 6 && utcs.size() < dataSize) {
                utcs.add(buffer.getInt() & 0xFFFFFFFFL);
                // Skips the reserved byte. Without this read, every later heart rate and UTC would
                // shift by one byte.
                buffer.get();
                heartRates.add(toUnsignedInt(buffer.get()));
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

    public List<Long> getUtcs() {
        return utcs;
    }

    public List<Integer> getHeartRates() {
        return heartRates;
    }

    @Override
    public String toString() {
        return "ATRestingHeartRate{" +
                "cmd=" + cmd +
                ", remainCount=" + remainCount +
                ", dataOffset=" + dataOffset +
                ", dataSize=" + dataSize +
                ", utcs=" + utcs +
                ", heartRates=" + heartRates +
                '}';
    }
}
