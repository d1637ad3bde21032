package com.calrovia.plugin.ble.data.tracker.config;

/***
 *	Configuration type of a watchface display item
 */
public enum ATWatchFaceConfig {
    /**
     * Value 0 doubles as the fallback for any unrecognised wire value, so getConfigType never
     * returns null.
     */
    Unknown(0),
    /**
     * Real-time data display page
     */
    RealtimeData(1),
    /**
     * Data chart display page
     */
    DataChart(2),
    /**
     * Application page
     */
    Application(3);
    private int value;

    public int getValue() {
        return value;
    }

    ATWatchFaceConfig(int value) {
        this.value = value;
    }

    /***
     * get config type, Unknown if no type has the given value
     */
    public static ATWatchFaceConfig getConfigType(int value) {
        // Linear scan over four constants; an unmatched value, including negative ones, falls
        // through to Unknown.
        for (ATWatchFaceConfig type : ATWatchFaceConfig.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return ATWatchFaceConfig.Unknown;
    }
}
