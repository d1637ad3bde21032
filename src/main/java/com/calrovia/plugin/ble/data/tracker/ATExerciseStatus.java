/*
 * Plain value holder pairing an exercise status type code with a UTC timestamp. It does no
 * parsing; both fields are set through the constructor or the setters.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATExerciseStatus{
    private int type;
    private long utc;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    @Override
    public String toString() {
        return "ATExerciseStatus{" +
                "type=" + type +
                ", utc=" + utc +
                '}';
    }

    public ATExerciseStatus(int type, long utc) {
        this.type = type;
        this.utc = utc;
    }
}
