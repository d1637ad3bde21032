/*
 * Decodes a g-sensor packet into its start time and a list of three-element arrays, one per x, y,
 * z sample. There is no count field, so the loop takes every complete three-byte group and ignores
 * one or two leftover bytes.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * G-sensor samples (0xE9): cmd, 4-byte UTC, then signed x, y, z bytes per sample.
 */
public class ATSensorData extends ATDeviceData {

    private long utc;
    private List<int[]> samples;

    public ATSensorData(byte[] data) {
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
            samples = new ArrayList<>();
            while (buffer.remaining() >= 3) {
                // Each byte is widened to int with its sign kept, so 0xFE becomes -2. The x, y, z
                // order follows the array index order.
                samples.add(new int[]{buffer.get(), buffer.get(), buffer.get()});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getUtc() {
        return utc;
    }

    public List<int[]> getSamples() {
        return samples;
    }

    @Override
    public String toString() {
        return "ATSensorData{" +
                "cmd=" + cmd +
                ", utc=" + utc +
                ", samples=" + samples +
                '}';
    }
}
