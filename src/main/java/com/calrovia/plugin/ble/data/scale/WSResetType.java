/*
 * Clear-data categories for WSResetSetting, each a distinct power-of-two code sent as a four-byte
 * integer.
 */
package com.calrovia.plugin.ble.data.scale;

public enum WSResetType {
    All(0x01),
    UserInfo(0x02),
    Setting(0x04),
    HistoricalData(0x08);

    private int value;

    private WSResetType(int value) {
        this.value = value;
    }
    /**
     * get the value
     */
    public int getValue() {
        return this.value;
    }
}
