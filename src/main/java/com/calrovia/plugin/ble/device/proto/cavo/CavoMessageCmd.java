/*
 * Maps message command codes, numbered 0 to 7 without gaps, to named constants: getValue gives the
 * code, and getCmd decodes a received one.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

public enum CavoMessageCmd {
    Unknown(0),
    IncomingCall(1),
    Answer(2),
    Hangup(3),
    Notify(4),
    HangupOnDevice(5),
    Charging(6),
    AnswerOnDevice(7),
    ;

    private int value;

    public int getValue() {
        return value;
    }

    CavoMessageCmd(int value) {
        this.value = value;
    }

    public static CavoMessageCmd getCmd(int type) {
        for (CavoMessageCmd cmd : CavoMessageCmd.values()) {
            if (cmd.getValue() == type) {
                return cmd;
            }
        }
        // Codes outside 1 to 7 all decode to Unknown, since Unknown itself carries 0.
        return Unknown;
    }
}
