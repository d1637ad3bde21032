/*
 * Holds one record of a work-state report, an action code, a time and a flag, filled by
 * ATWorkStateData.parse from a 6-byte record.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATWorkingItem {
    private int action;
    /**
     * Set from a signed 4-byte int, so it can be negative.
     */
    private long utc;
    private int flag;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "ATWorkingItem{" +
                "action=" + action +
                ", utc=" + utc +
                ", flag=" + flag +
                '}';
    }
}
