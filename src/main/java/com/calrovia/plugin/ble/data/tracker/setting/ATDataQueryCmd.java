package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Data type of a 0x8B upload-done frame and of a data query.
 */
public enum ATDataQueryCmd {
    All(0),
    MeasureData(7);

    private final int value;

    ATDataQueryCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any type other than 0 or 7, so callers must check.
     */
    public static ATDataQueryCmd getDataType(int value) {
        for (ATDataQueryCmd item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
