/*
 * Decodes one exercise step-record packet made of a fixed 12-byte big-endian header (command,
 * category, mode, UTC time, offset, remaining count, data size) followed by two-byte step values.
 * parse reads the header with a ByteBuffer and turns the timestamp into measureTime via
 * formatUtcTime. It then copies the remaining bytes and walks them in pairs into the steps array.
 * Any decoding exception is caught and printed, so fields keep whatever was filled up to that
 * point.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATExerciseStep extends ATDeviceData {
    private ATExerciseType category;
    private int mode;
    /**
     * Timestamp as read by getInt; parse also formats it into the inherited measureTime.
     */
    private long utc;
    private int offset;
    private int remainCount;
    private int dataSize;
    private int[] steps;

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

    public int[] getSteps() {
        return steps;
    }

    public void setSteps(int[] steps) {
        this.steps = steps;
    }

    @Override
    public String toString() {
        return "ATExerciseStep{" +
                "category=" + category +
                ", mode=" + mode +
                ", utc=" + utc +
                ", offset=" + offset +
                ", remainCount=" + remainCount +
                ", dataSize=" + dataSize +
                ", steps=" + Arrays.toString(steps) +
                '}';
    }

    public ATExerciseStep(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] srcData) {
        if (this.srcData == null || this.srcData.length <= 0) {
            return;
        }

        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(this.srcData).order(ByteOrder.BIG_ENDIAN);
            this.cmd = toUnsignedInt(byteBuffer.get());
            this.category = ATExerciseType.getDataType(toUnsignedInt(byteBuffer.get()));
            this.mode = toUnsignedInt(byteBuffer.get());

            this.utc = byteBuffer.getInt();
            this.measureTime = formatUtcTime(utc);
            // The raw byte is scaled by 5, so a stored 0x0C yields an offset of 60.
            this.offset = toUnsignedInt(byteBuffer.get()) * 5;

            this.remainCount = toUnsignedInt(byteBuffer.getShort());
            this.dataSize = toUnsignedInt(byteBuffer.getShort());
            // The position is 12 here, because the header fields take 1+1+1+4+1+2+2 bytes;
            // everything after it is step data.
            int index = byteBuffer.position();
            byte[] stepsData = new byte[this.srcData.length - index];
            System.arraycopy(this.srcData, index, stepsData, 0, stepsData.length);

            // The array length comes from dataSize, while the loop below is driven by the byte
            // count and takes one entry per two bytes. For example, six trailing bytes fill
            // steps[0] through steps[2].
            this.steps = new int[this.dataSize];
            int len = 0, startIndex = 0;
            do {
                byte[] byteArray = new byte[2];
                System.arraycopy(stepsData, len, byteArray, 0, byteArray.length);
                this.steps[startIndex] = byte2Uint16(byteArray, ByteOrder.BIG_ENDIAN);
                len += 2;
                startIndex += 1;
            } while (stepsData.length - len > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
