/*
 * Holds one step-summary record that other code fills through its setters: counts, calories,
 * exercise figures, distance, status, battery voltage, resting heart rate, offset and mode. It
 * extends ATDeviceData but has no packet to decode, so every field stays at 0 until set. Calories,
 * exercise amount and battery voltage are floats; utc is a long; the rest are ints.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATStepItem extends ATDeviceData {

    private long utc;
    private int step;
    private float calories;
    private int exerciseTime;
    private float exerciseAmount;
    private int distance;
    private int status;
    private float batteryVoltage;
    private int restingHeartRate;
    private int offset;
    private int mode;

    /**
     * Filled by setters, so the raw data passed to the parent is null.
     */
    public ATStepItem() {
        super(null);
    }

    /**
     * Left empty, so calling parse with any bytes, null included, changes no field. Values must
     * come from the setters.
     */
    @Override
    public void parse(byte[] src) {

    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    public float getExerciseAmount() {
        return exerciseAmount;
    }

    public void setExerciseAmount(float exerciseAmount) {
        this.exerciseAmount = exerciseAmount;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getRestingHeartRate() {
        return restingHeartRate;
    }

    public void setRestingHeartRate(int restingHeartRate) {
        this.restingHeartRate = restingHeartRate;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Stored exactly as given, with no unit conversion in this class.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Unlike the packet classes, this toString omits cmd, which this class never sets.
     */
    @Override
    public String toString() {
        return "ATStepItem{" +
                "utc=" + utc +
                ", step=" + step +
                ", calories=" + calories +
                ", exerciseTime=" + exerciseTime +
                ", exerciseAmount=" + exerciseAmount +
                ", distance=" + distance +
                ", status=" + status +
                ", batteryVoltage=" + batteryVoltage +
                ", restingHeartRate=" + restingHeartRate +
                ", offset=" + offset +
                ", mode=" + mode +
                '}';
    }
}
