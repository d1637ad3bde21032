package com.calrovia.plugin.ble.data.tracker.m6;

/**
 * Bind command codes 0 to 5. getCmd scans the constants and maps any unmatched code to Unknown,
 * the same constant that code 0 returns.
 */
public enum  ATCavoBindCmd {

    Unknown(0),
    Request(1),
    Response(2),
    Login(3),
    LoginResp(4),
    Unbind(5)
    ;

    private int value;

    public int getValue() {
        return value;
    }

    private ATCavoBindCmd(int val) {
        this.value = val;
    }

    public static ATCavoBindCmd getCmd(int val ){
        for (ATCavoBindCmd cmd: ATCavoBindCmd.values()) {
            if(cmd.getValue() == val ){
                return  cmd;
            }
        }
        return Unknown;
    }
}
