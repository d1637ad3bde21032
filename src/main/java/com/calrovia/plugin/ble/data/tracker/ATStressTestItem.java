/*
 * Plain mutable pair of a long utc and an int value. Both are set through setters and stay 0 until
 * then; there is no parsing here.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATStressTestItem {

    private long utc;
    private int value;

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ATStressTestItem{" +
                "utc=" + utc +
                ", value=" + value +
                '}';
    }
}
