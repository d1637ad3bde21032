/*
 * Maps firmware-update command codes to named constants and back: getValue gives a constant's
 * code, and getCmd decodes a received code.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

public enum CavoDfuCmd {
    Unknown(0),
    /**
     * Constants are not declared in code order, so ordinal() does not equal getValue().
     */
    CheckBufferSize(9),
    UpdateConnectionParameter(7),
    SetTargetImage(6),
    StartDfu(1),
    SetImageSize(2),
    SetBlockConfirm(10),
    SetValid(3),
    SetActivate(4),
    ;

    private int value;

    public int getValue() {
        return value;
    }

    CavoDfuCmd(int value) {
        this.value = value;
    }

    public static CavoDfuCmd getCmd(int type) {
        for (CavoDfuCmd cmd : CavoDfuCmd.values()) {
            if (cmd.getValue() == type) {
                return cmd;
            }
        }
        // Unlisted codes, such as 5 or 8, return Unknown.
        return Unknown;
    }
}
