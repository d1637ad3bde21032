/*
 * Shared parser for per-exercise value series: it reads a 12-byte header (cmd, category, mode,
 * 4-byte UTC, offset byte, 2-byte remain count, 2-byte size), then collects up to dataSize values
 * whose width comes from the subclass's valueSize. Subclasses supply that width and a name that
 * toString prints, and each returns values through its own getter.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Exercise values laid out as ATExerciseStep: header, then dataSize values of valueSize() bytes;
 * bytes past dataSize are padding.
 */
public abstract class ATExerciseSeries extends ATDeviceData {

    private ATExerciseType category;
    private int mode;
    private long utc;
    private int offset;
    private int remainCount;
    private int dataSize;
    protected List<Integer> values;
    private final String valuesName;

    protected ATExerciseSeries(byte[] data, String valuesName) {
        super(data);
        // valuesName is assigned only after super has already run parse, so parse must not use it;
        // toString can, because it is called later.
        this.valuesName = valuesName;
    }

    /** Bytes per value, 1 or 2. */
    protected abstract int valueSize();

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
            // The list is created after the 12-byte header, so a shorter frame leaves values null
            // and the subclass getter returns null.
            values = new ArrayList<>();
            // A partial trailing value is dropped: with valueSize 2, dataSize 5 and 7 payload
            // bytes, the loop reads three values and leaves one byte.
            while (buffer.remaining() >= valueSize() && values.size() < dataSize) {
                values.add(valueSize() == 2 ? toUnsignedInt(buffer.getShort()) : toUnsignedInt(buffer.get()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ATExerciseType getCategory() {
        return category;
    }

    public int getMode() {
        return mode;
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

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "cmd=" + cmd +
                ", category=" + category +
                ", mode=" + mode +
                ", utc=" + utc +
                ", offset=" + offset +
                ", remainCount=" + remainCount +
                ", dataSize=" + dataSize +
                ", " + valuesName + "=" + values +
                '}';
    }
}
