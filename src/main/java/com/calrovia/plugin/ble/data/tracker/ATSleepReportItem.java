/*
 * Plain mutable record of one sleep segment: a state, a duration, start and end times and a date
 * key. All are set only through setters and stay at 0 until then. Nothing here checks that endTime
 * follows startTime or that duration matches their difference.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATSleepReportItem {

    private int state;
    private int duration;
    private long startTime;
    private long endTime;
    private long dateKey;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDateKey() {
        return dateKey;
    }

    public void setDateKey(long dateKey) {
        this.dateKey = dateKey;
    }

    @Override
    public String toString() {
        return "ATSleepReportItem{" +
                "state=" + state +
                ", duration=" + duration +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", dateKey=" + dateKey +
                '}';
    }
}
