/*
 * Maps the integer codes of real-time data types to enum constants, with Unknown as the fallback.
 */
package com.calrovia.plugin.ble.data.tracker.config;

/**
 * 标示传递的数据类型
 * 0 是错误类型，
 * 1 表示为全类型，
 * 2为步数，
 * 3为卡路里，
 * 4站立时间，
 * 5为运动时间，
 * 6为电池电量，
 * 7为天气，
 * 8为时间
 *
 */

public enum ATRealtimeDataTypes {
    Unknown(0),
    TodayOverview(1),
    Step(2),
    Calories(3),
    StandingTime(4),
    ExerciseTime(5),
    Battery(6),
    Weather(7),
    Date(8);
    /**
     * Numeric code for the type, compared by getType.
     */
    private int value;

    ATRealtimeDataTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose value matches. Any
     * unmatched code falls back to Unknown, so getType(6) returns Battery and getType(9) returns
     * Unknown.
     */
    public static ATRealtimeDataTypes getType(int value) {

        for (ATRealtimeDataTypes type : ATRealtimeDataTypes.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return ATRealtimeDataTypes.Unknown;
    }
}
