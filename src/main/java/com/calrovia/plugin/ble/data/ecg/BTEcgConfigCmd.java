/*
 * Maps each ECG device command to its one-byte command code, and turns a received code back into a
 * command by a linear search over the constants, returning Unknown for any code not listed.
 */
package com.calrovia.plugin.ble.data.ecg;

/**
 * 心电监测设备操作命令集
 */
public enum BTEcgConfigCmd {
    Unknown(0x00),
    AddUser(0x30),
    SampleRate(0x31),
    SampleSwitch(0x32),
    RealtimeData(0x33),
    QueryState(0x34),
    FindDevice(0x35),
    SyncHistoryData(0x36),
    RemoveData(0x37),
    Response(0x50);

    private int cmd;

    public int getCmd() {
        return cmd;
    }

    BTEcgConfigCmd(int cmd) {
        this.cmd = cmd;
    }

    public static BTEcgConfigCmd getType(int cmd) {
        BTEcgConfigCmd[] types = BTEcgConfigCmd.values();
        for (BTEcgConfigCmd type : types) {
            if (type.getCmd() == cmd) {
                return type;
            }
        }

        return Unknown;
    }
}
