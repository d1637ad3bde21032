package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Exercise pace (0xE4, 0x12), laid out as ATExerciseStep with 2-byte values; bytes past dataSize are padding.
 */
public class ATExerciseSpeed extends ATDeviceData {

    private ATExerciseType category;
    private int mode;
    private long utc;
    private int offset;
    private int remainCount;
    private int dataSize;
    private List<Integer> speeds;

    public ATExerciseSpeed(byte[] data) {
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
            category = ATExerciseType.getDataType(toUnsignedInt(buffer.get()));
            mode = toUnsignedInt(buffer.get());
            utc = buffer.getInt() & 0xFFFFFFFFL;
            measureTime = formatUtcTime(utc);
            // The raw byte is in units of five seconds.
            offset = toUnsignedInt(buffer.get()) * 5;
            remainCount = toUnsignedInt(buffer.getShort());
            dataSize = toUnsignedInt(buffer.getShort());
            speeds = new ArrayList<>();
            while (buffer.remaining() >= 2 && speeds.size() < dataSize) {
                speeds.add(toUnsignedInt(buffer.getShort()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ATExerciseType getCategory() {
        return category;
    }

    public void setCategory(ATExerciseType category) {
        this.category = category;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public List<Integer> getSpeeds() {
        return speeds;
    }

    public void setSpeeds(List<Integer> speeds) {
        this.speeds = speeds;
    }

    @Override
    public String toString() {
        return "ATExerciseSpeed{" +
                "cmd=" + cmd +
                ", category=" + category +
                ", mode=" + mode +
                ", utc=" + utc +
                ", offset=" + offset +
                ", remainCount=" + remainCount +
                ", dataSize=" + dataSize +
                ", speeds=" + speeds +
                '}';
    }
}
