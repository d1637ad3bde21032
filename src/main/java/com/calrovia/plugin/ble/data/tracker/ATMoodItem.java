/*
 * Holds one mood record. utc and level are fixed at construction and have no setters, while
 * durationTime starts at 0 and changes only through setDurationTime.
 */
package com.calrovia.plugin.ble.data.tracker;

/**
 * One mood record: timestamp, level and, for type 2 records, a duration.
 */
public class ATMoodItem {

    private long utc;
    private int level;
    private int durationTime;

    public ATMoodItem(long utc, int level) {
        this.utc = utc;
        this.level = level;
    }

    public long getUtc() {
        return utc;
    }

    public int getLevel() {
        return level;
    }

    public int getDurationTime() {
        return durationTime;
    }

    /**
     * Records that never get a duration keep 0, so a 0 here is the same as an unset value.
     */
    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    @Override
    public String toString() {
        return "ATMoodItem{" +
                "utc=" + utc +
                ", level=" + level +
                ", durationTime=" + durationTime +
                '}';
    }
}
