/*
 * Holds one utc and value pair decoded elsewhere, such as by ATMoodSummary's type 3 records,
 * rather than from its own bytes.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATMoodBattery extends ATDeviceData {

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
        return "ATMoodBattery{" +
                ", utc=" + utc +
                ", value=" + value +
                '}';
    }

    public ATMoodBattery(long utc, int value) {
        // Passes no source bytes to the parent, and parse below is empty, so the fields come only
        // from this constructor or the setters.
        super(null);
        this.utc = utc;
        this.value = value;
    }

    @Override
    public void parse(byte[] src) {

    }
}
