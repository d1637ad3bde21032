/*
 * Parses a 21-byte exercise summary: command, a category looked up in ATExerciseType, mode, start
 * and stop UTC, duration, steps and distance, and sets measureTime from the start UTC. parse runs
 * from the ATDeviceData constructor and fills only those fields; calories, pauses, averages and
 * heart rates stay 0 until their setters are called. When a frame is short, fields read before it
 * ends keep their values and the rest stay at their defaults.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Exercise summary (0x14, 0xE2, 0x72): cmd, category, mode, 4-byte start UTC, 4-byte stop UTC, 2-byte duration
 * in seconds, 4-byte step count, 4-byte distance. The Cavo profile fills the other fields.
 */
public class ATExerciseData extends ATDeviceData {

    private ATExerciseType category;
    private int mode;
    private long startUtc;
    private long stopUtc;
    private int time;
    private int step;
    private int distance;
    private float calories;
    private int pausesCount;
    private int avgStepFrequency;
    private float avgSpeed;
    private int avgHeartRate;
    private int maxHeartRate;

    public ATExerciseData(byte[] data) {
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
            // Masked to long so that start and stop keep the full unsigned 32-bit range; FF FF FF
            // FF gives 4294967295.
            startUtc = buffer.getInt() & 0xFFFFFFFFL;
            stopUtc = buffer.getInt() & 0xFFFFFFFFL;
            // measureTime is set before the duration is read, so a frame that ends after the stop
            // UTC still has its start time formatted.
            measureTime = formatUtcTime(startUtc);
            // Unsigned 16 bits cap the duration at 65535 seconds, just over 18 hours.
            time = toUnsignedInt(buffer.getShort());
            // Unlike the UTCs, step and distance are read as signed ints with no mask, so a value
            // with the top bit set comes out negative.
            step = buffer.getInt();
            // This is the last field read; any bytes past the 21st are ignored.
            distance = buffer.getInt();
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

    public long getStartUtc() {
        return startUtc;
    }

    public void setStartUtc(long startUtc) {
        this.startUtc = startUtc;
    }

    public long getStopUtc() {
        return stopUtc;
    }

    public void setStopUtc(long stopUtc) {
        this.stopUtc = stopUtc;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public float getCalories() {
        return calories;
    }

    /**
     * calories, pausesCount, avgStepFrequency, avgSpeed and the heart rates are never set by
     * parse; only their setters fill them.
     */
    public void setCalories(float calories) {
        this.calories = calories;
    }

    public int getPausesCount() {
        return pausesCount;
    }

    public void setPausesCount(int pausesCount) {
        this.pausesCount = pausesCount;
    }

    public int getAvgStepFrequency() {
        return avgStepFrequency;
    }

    public void setAvgStepFrequency(int avgStepFrequency) {
        this.avgStepFrequency = avgStepFrequency;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public int getAvgHeartRate() {
        return avgHeartRate;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    @Override
    public String toString() {
        return "ATExerciseData{" +
                "cmd=" + cmd +
                ", category=" + category +
                ", mode=" + mode +
                ", startUtc=" + startUtc +
                ", stopUtc=" + stopUtc +
                ", time=" + time +
                ", step=" + step +
                ", distance=" + distance +
                ", calories=" + calories +
                ", pausesCount=" + pausesCount +
                ", avgStepFrequency=" + avgStepFrequency +
                ", avgSpeed=" + avgSpeed +
                ", avgHeartRate=" + avgHeartRate +
                ", maxHeartRate=" + maxHeartRate +
                '}';
    }
}
