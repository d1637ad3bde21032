package com.calrovia.plugin.ble.data.tracker.m6;

/**
 * One entry of the Cavo history summary: data type and how many records of it are pending.
 */
public class ATCavoHistoryItem {

    private final int type;
    private final int count;

    /**
     * Values are stored unchecked; a zero count is kept as it is, and both fields are final.
     */
    public ATCavoHistoryItem(int type, int count) {
        this.type = type;
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "ATCavoHistoryItem{" +
                "type=" + type +
                ", count=" + count +
                '}';
    }
}
