/*
 * Maps control command codes to named constants and back: getValue returns the integer code, and
 * getCmd scans every constant to decode a received code.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

public enum CavoControlCmd {
    Unknown(0),
    Setting(2),
    Bind(3),
    Reminder(4),
    Exercise(5),
    FactoryTest(6),
    ;

    private int value;

    public int getValue() {
        return value;
    }

    CavoControlCmd(int value) {
        this.value = value;
    }

    public static CavoControlCmd getCmd(int type) {
        for (CavoControlCmd cmd : CavoControlCmd.values()) {
            if (cmd.getValue() == type) {
                return cmd;
            }
        }
        // No constant holds code 1, so getCmd(1) falls through to Unknown, just as getCmd(0) does.
        return Unknown;
    }
}
