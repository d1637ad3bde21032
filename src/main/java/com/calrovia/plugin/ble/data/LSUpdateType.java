/*
 * Firmware update targets, each with a numeric code. getUpdateType maps a received code back to
 * its constant by checking every value in turn. Any code with no match, such as 0x05, falls back
 * to Unknown, as 0x00 does.
 */
package com.calrovia.plugin.ble.data;

public enum LSUpdateType {
    Unknown(0x00),
    SoftDevice(0x01),
    Bootloader(0x02),
    SoftDeviceAndBootloader(0x03),
    Application(0x04),
    Soc(0x08),
    Wifi(0x09);

    private int value;

    public int getValue() {
        return value;
    }

    LSUpdateType(int value) {
        this.value = value;
    }

    public static LSUpdateType getUpdateType(int value) {
        for (LSUpdateType updateType : LSUpdateType.values()) {
            if (updateType.getValue() == value) {
                return updateType;
            }
        }
        return LSUpdateType.Unknown;
    }

}
