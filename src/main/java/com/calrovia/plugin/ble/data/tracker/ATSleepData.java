/*
 * Decodes a sleep-state series into header fields and one value per byte, using the same read
 * order as ATHeartRateData. measureTime is derived from the header UTC. A short packet stops
 * decoding at the failing read, leaving the later fields at 0 or null.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sleep series (0x52), laid out as the 0x53 heart-rate series: cmd, 4-byte UTC, offset byte in
 * minutes (kept in seconds),
 * 2-byte remain count, 2-byte data size, then one sleep-state byte per value.
 */
public class ATSleepData extends ATDeviceData {

    private long utc;
    private int offset;
    private int remainCount;
    private int dataSize;
    private List<Integer> sleepStates;

    public ATSleepData(byte[] data) {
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
            utc = buffer.getInt() & 0xFFFFFFFFL;
            measureTime = formatUtcTime(utc);
            // A byte of 15 is stored as 900.
            offset = toUnsignedInt(buffer.get()) * 60;
            remainCount = toUnsignedInt(buffer.getShort());
            dataSize = toUnsignedInt(buffer.getShort());
            sleepStates = new ArrayList<>();
            // Stops at dataSize states or at the end of the packet. With dataSize 6 and 4 value
            // bytes it keeps 4, so the list size can differ from dataSize.
            while (buffer.hasRemaining() && sleepStates.size() < dataSize) {
                sleepStates.add(toUnsignedInt(buffer.get()));
            }
        } catch (Exception e) {
            // A packet too short for the header is caught here. Fields read before the failing
            // call keep their values, and sleepStates stays null.
            e.printStackTrace();
        }
    }

    public long getUtc() {
        return utc;
    }

    public int getOffset() {
        return offset;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public int getDataSize() {
        return dataSize;
    }

    public List<Integer> getSleepStates() {
        return sleepStates;
    }

    @Override
    public String toString() {
        return "ATSleepData{" +
                "cmd=" + cmd +
                ", utc=" + utc +
                ", offset=" + offset +
                ", remainCount=" + remainCount +
                ", dataSize=" + dataSize +
                ", sleepStates=" + sleepStates +
                '}';
    }
}
