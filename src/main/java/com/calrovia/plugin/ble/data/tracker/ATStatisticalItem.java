/*
 * Holds one sedentary record: a UTC timestamp and a sedentary time, filled by
 * ATStatisticalData.parse.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATStatisticalItem {
    /**
     * It is set from a signed int, so raw values above 0x7FFFFFFF arrive here as negative longs.
     */
    private long utc;
    private int sedentaryTime;

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getSedentaryTime() {
        return sedentaryTime;
    }

    public void setSedentaryTime(int sedentaryTime) {
        this.sedentaryTime = sedentaryTime;
    }

    @Override
    public String toString() {
        return "ATStatisticalItem [utc=" + utc + ", sedentaryTime=" + sedentaryTime + "]";
    }


}
