/*
 * Decodes a step-history packet into a twelve-byte header and a list of four-byte step counts. The
 * header holds cmd, the start UTC, the interval byte and three unsigned shorts, and measureTime is
 * derived from the UTC. Only dataSize bounds the step loop; remainCount and dataOffset are stored
 * for callers.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Step history (0x86, 0x88): cmd, 4-byte UTC, interval byte in minutes, 2-byte remain count,
 * 2-byte data offset, 2-byte data size, then a 4-byte step count per value.
 */
public class ATStepRecordData extends ATDeviceData {

    private long utc;
    private int interval;
    private int remainCount;
    private int dataOffset;
    private int dataSize;
    private List<Integer> steps;

    public ATStepRecordData(byte[] data) {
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
            // The interval is stored in minutes as read, not converted to seconds as the offset is
            // in ATHeartRateData and ATSleepData.
            interval = toUnsignedInt(buffer.get());
            remainCount = toUnsignedInt(buffer.getShort());
            dataOffset = toUnsignedInt(buffer.getShort());
            dataSize = toUnsignedInt(buffer.getShort());
            steps = new ArrayList<>();
            // A partial trailing value is skipped and dataSize caps the count. With dataSize 5 and
            // 10 bytes after the header, two steps are read and two bytes are ignored.
            while (buffer.remaining() >= 4 && steps.size() < dataSize) {
                // Step counts are read as signed ints, without the mask used for the UTC.
                steps.add(buffer.getInt());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getUtc() {
        return utc;
    }

    public int getInterval() {
        return interval;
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

    public List<Integer> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return "ATStepRecordData{" +
                "cmd=" + cmd +
                ", utc=" + utc +
                ", interval=" + interval +
                ", remainCount=" + remainCount +
                ", dataOffset=" + dataOffset +
                ", dataSize=" + dataSize +
                ", steps=" + steps +
                '}';
    }
}
