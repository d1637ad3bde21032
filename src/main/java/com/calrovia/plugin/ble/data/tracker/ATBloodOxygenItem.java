/*
 * Holds one blood oxygen reading as a plain bean: ATBloodOxygenData fills utc, bloodOxygen and
 * measureTime from each six-byte item, while maxSpo2 and minSpo2 are filled only through their
 * setters and stay 0 unless set.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATBloodOxygenItem {

    /**
     * Kept as long so that the unsigned 32-bit value from the frame, up to 4294967295, stays
     * positive.
     */
    private long utc;
    private int bloodOxygen;
    private int maxSpo2;
    private int minSpo2;
    private String measureTime;

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getBloodOxygen() {
        return bloodOxygen;
    }

    public void setBloodOxygen(int bloodOxygen) {
        this.bloodOxygen = bloodOxygen;
    }

    public int getMaxSpo2() {
        return maxSpo2;
    }

    public void setMaxSpo2(int maxSpo2) {
        this.maxSpo2 = maxSpo2;
    }

    public int getMinSpo2() {
        return minSpo2;
    }

    public void setMinSpo2(int minSpo2) {
        this.minSpo2 = minSpo2;
    }

    public String getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(String measureTime) {
        this.measureTime = measureTime;
    }

    @Override
    public String toString() {
        return "ATBloodOxygenItem{" +
                "utc=" + utc +
                ", bloodOxygen=" + bloodOxygen +
                ", maxSpo2=" + maxSpo2 +
                ", minSpo2=" + minSpo2 +
                ", measureTime=" + measureTime +
                '}';
    }
}
