/*
 * Lists connection states with integer codes from 0x00 to 0x06 and converts a raw code back into
 * its constant.
 */
package com.calrovia.plugin.ble.data;

public enum LSConnectState {
    /*****
     * 系统连接状态
     */
    Unknown(0x00),
    Connecting(0x01),
    GattConnected(0x02),
    ConnectSuccess(0x03),
    ConnectFailure(0x04),
    Disconnect(0x05),
    RequestDisconnect(0x06);

    private int status;

    LSConnectState(int value) {
        this.status = value;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Linear search over the values; a code with no match, for example 7, returns Unknown, just as
     * code 0 does.
     */
    public static LSConnectState getConnectionStatus(int state) {

        LSConnectState[] states = LSConnectState.values();

        for (LSConnectState connectState : states) {
            if (connectState.getStatus() == state) {
                return connectState;
            }
        }
        return Unknown;
    }
}
