/*
 * Holds a no-disturb window as a switch and "HH:mm" start and end times. formatNoDisturbSetting
 * turns it into a Cavo setting by wrapping it in a single reminder item and passing that to
 * ATCavoSettingProfile.toReminderSetting with the NoDisturb reminder type.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSettingProfile;

import java.util.Collections;

/**
 * No-disturb window of a reminder: switch and "HH:mm" start and end times.
 */
public class ATDisturbItem {

    private boolean enable;
    private String startTime;
    private String endTime;

    public ATDisturbItem(boolean enable, String startTime, String endTime) {
        this.enable = enable;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * The Cavo no-disturb setting frame for this window.
     */
    public ATCavoSetting formatNoDisturbSetting() {
        // The reminder item gets only this window set, and its other fields are left at their
        // defaults.
        ATReminderItem item = new ATReminderItem();
        item.setDisturb(this);
        // A singleton list means each call produces a frame carrying exactly one window.
        return ATCavoSettingProfile.toReminderSetting(ATEventReminderType.NoDisturb, false,
                Collections.singletonList(item));
    }

    @Override
    public String toString() {
        return "ATDisturbItem{" +
                "enable=" + enable +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
