package com.calrovia.plugin.ble.data.tracker.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * Weekday bits of a repeat mask: Monday is 0x01 through Sunday 0x40.
 */
public enum ATWeekDay {
    Monday(0x01),
    Tuesday(0x02),
    Wednesday(0x04),
    Thursday(0x08),
    Friday(0x10),
    Saturday(0x20),
    Sunday(0x40);

    private final int value;

    ATWeekDay(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Days whose bit is set in the mask, Monday first; bit 7 is ignored.
     */
    public static List<ATWeekDay> toWeekDay(int mask) {
        // E.g. mask 0x41 gives [Monday, Sunday]. Mask 0 gives an empty list, never null.
        List<ATWeekDay> days = new ArrayList<>();
        for (ATWeekDay day : values()) {
            if ((mask & day.value) == day.value) {
                days.add(day);
            }
        }
        return days;
    }
}
