/*
 * Maps each watch hotkey to its numeric code and back; the lookup scans the constants and falls
 * back to Activity for any unmatched code.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * 手表快捷键设置：0_活动（默认）、1_睡眠、2_心率、3_天气、4_音乐、5_Iot；
 */
public enum ATWatchHotkey {
    Activity(0),
    Sleep(1),
    HeartRate(2),
    Weather(3),
    Music(4),
    Iot(5),

    ;

    private int value;

    public int getValue() {
        return value;
    }

    ATWatchHotkey(int i) {
        value = i;
    }

    public static ATWatchHotkey getHotkey(int keyValue) {
        ATWatchHotkey[] keys = ATWatchHotkey.values();
        for (ATWatchHotkey key : keys) {
            if (key.getValue() == keyValue) {
                return key;
            }
        }
        // An unknown code, for example 9, yields Activity rather than null, so callers never need
        // a null check.
        return Activity;
    }
}
