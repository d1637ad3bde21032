/*
 * Numbers the kinds of files that can be transferred, each value written as a single type byte.
 */
package com.calrovia.plugin.ble.data.tracker.file;

/**
 * 传输文件类型
 */
public enum ATFileCategory {
    Unknown(0),
    Log(1),
    MusicBackground(2),
    CallerAvatar(3),
    WatchFace(4),
    AGPS(5),
    GPS(6),
    IotIcon(7),
    IotJson(8),
    Log2(9),
    Message(10),
    UserInfo(11);


    public int getValue() {
        return this.value;
    }

    private int value;

    ATFileCategory(int value) {
        this.value = value;
    }

    /**
     * Linear search over the values; a number with no match, such as 12, returns Unknown.
     */
    public static ATFileCategory getFileCategory(int number) {
        for (ATFileCategory state : ATFileCategory.values()) {
            if (state.getValue() == number) {
                return state;
            }
        }
        return ATFileCategory.Unknown;
    }
}
