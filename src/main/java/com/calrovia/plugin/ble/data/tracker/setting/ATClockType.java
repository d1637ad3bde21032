/*
 * Distinguishes alarm clocks from event clocks; the constants carry no extra data.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

public enum ATClockType {
    //闹钟
    AlarmClock, EventClock
}
