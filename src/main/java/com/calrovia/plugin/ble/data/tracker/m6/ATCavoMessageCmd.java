/*
 * Lists the message command codes with their byte values. getCmd scans all constants in order and
 * falls back to Unknown (0x00) when no code matches, so it never returns null.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

public enum ATCavoMessageCmd {
    Unknown(0x00),
    IncomingCall(0x01),
    Answer(0x02),
    Hangup(0x03),
    Notify(0x04),
    HangupOnDevice(0x05),
    Charging(0x06),
    AnswerOnDevice(0x07);

    private int value;
    public int getValue() {
        return value;
    }

    private ATCavoMessageCmd(int value) {
        this.value = value;
    }

    public static ATCavoMessageCmd getCmd(int value) {
        for (ATCavoMessageCmd e : ATCavoMessageCmd.values()) {
            if (e.getValue() == value)
                return e;
        }
        return ATCavoMessageCmd.Unknown;
    }
}
