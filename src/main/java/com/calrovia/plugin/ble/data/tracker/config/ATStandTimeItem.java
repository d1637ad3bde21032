package com.calrovia.plugin.ble.data.tracker.config;

import java.util.List;

/**
 * Stand record of one day: the day's UTC and the hours (0 to 23) with a stand.
 */
public class ATStandTimeItem {

    private final int utc;
    private final List<Integer> hours;

    public ATStandTimeItem(int utc, List<Integer> hours) {
        this.utc = utc;
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getHours.
        this.hours = hours;
    }

    public int getUtc() {
        return utc;
    }

    public List<Integer> getHours() {
        return hours;
    }

    @Override
    public String toString() {
        return "ATStandTimeItem{" +
                "utc=" + utc +
                ", hours=" + hours +
                '}';
    }
}
