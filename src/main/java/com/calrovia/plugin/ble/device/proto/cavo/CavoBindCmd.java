/*
 * Maps bind-protocol command codes to named constants and back: getValue gives a constant's
 * integer code, and getCmd turns a received code into its constant.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

public enum CavoBindCmd {
    Unknown(0),
    Request(1),
    Response(2),
    Login(3),
    LoginResp(4),
    Unbind(5),
    ;

    private int value;

    public int getValue() {
        return value;
    }

    CavoBindCmd(int value) {
        this.value = value;
    }

    public static CavoBindCmd getCmd(int type) {
        for (CavoBindCmd cmd : CavoBindCmd.values()) {
            if (cmd.getValue() == type) {
                return cmd;
            }
        }
        // Any code without a constant, such as 6, yields Unknown rather than null.
        return Unknown;
    }
}
