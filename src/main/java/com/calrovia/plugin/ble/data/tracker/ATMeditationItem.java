/*
 * Plain holder pairing a long utc value with an int time; the constructor or setters set both, and
 * neither is checked or converted.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATMeditationItem {

    private long utc;
    private int time;

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public ATMeditationItem(long utc, int time) {
        this.utc = utc;
        this.time = time;
    }

    @Override
    public String toString() {
        return "ATMeditationItem{" +
                "utc=" + utc +
                ", time=" + time +
                '}';
    }
}
