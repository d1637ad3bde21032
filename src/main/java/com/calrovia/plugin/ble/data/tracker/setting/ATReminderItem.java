/*
 * Plain holder for one reminder, which ATReminderSetting reads field by field when it builds its
 * frame. It does no checking or conversion of its own.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import java.util.List;

/**
 * One reminder of an ATReminderSetting: switch, cycle in minutes, "HH:mm" window, repeat days and
 * an optional no-disturb window.
 */
public class ATReminderItem {

    private boolean enable;
    /**
     * Written as one byte by ATReminderSetting, so values above 255 keep only their low 8 bits;
     * 300 becomes 44.
     */
    private int remindCycle;
    /**
     * Split into hour and minute bytes by ATCavoSettingProfile.captureHour and captureMinute when
     * encoded.
     */
    private String startTime;
    private String endTime;
    /**
     * Turned into a day mask by CommandEncoder.encodeRepeatDay.
     */
    private List<ATWeekDay> repeatDay;
    /**
     * For the NoDisturb type only this part is read, and the item's own switch, cycle, times and
     * days are ignored.
     */
    private ATDisturbItem disturb;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getRemindCycle() {
        return remindCycle;
    }

    public void setRemindCycle(int remindCycle) {
        this.remindCycle = remindCycle;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public List<ATWeekDay> getRepeatDay() {
        return repeatDay;
    }

    public void setRepeatDay(List<ATWeekDay> repeatDay) {
        this.repeatDay = repeatDay;
    }

    public ATDisturbItem getDisturb() {
        return disturb;
    }

    public void setDisturb(ATDisturbItem disturb) {
        this.disturb = disturb;
    }

    @Override
    public String toString() {
        return "ATReminderItem{" +
                "enable=" + enable +
                ", remindCycle=" + remindCycle +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", repeatDay=" + repeatDay +
                ", disturb=" + disturb +
                '}';
    }
}
