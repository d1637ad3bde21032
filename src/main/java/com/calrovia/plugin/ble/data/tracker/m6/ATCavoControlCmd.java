package com.calrovia.plugin.ble.data.tracker.m6;

/**
 * Top-level command categories; getCmd returns the constant with a matching code, or Unknown. The
 * values are hex, so CustomControl is 88 and ResetDataSync is 128, which still fits an unsigned
 * byte.
 */
public enum  ATCavoControlCmd {
    Unknown(0),
    Setting(0x02),
    Bind(0x03),
    Reminder(0x04),
    Exercise(0x05),
    FactoryTest(0x06),
    ControlNotify(0x07),
    CustomControl(0x58),
    ResetDataSync(0x80)
    ;

    private int value;

    public int getValue() {
        return value;
    }

    private ATCavoControlCmd(int val) {
        this.value = val;
    }

    public static ATCavoControlCmd getCmd(int val ){
        for (ATCavoControlCmd cmd: ATCavoControlCmd.values()) {
            if(cmd.getValue() == val ){
                return  cmd;
            }
        }
        return Unknown;
    }
}
