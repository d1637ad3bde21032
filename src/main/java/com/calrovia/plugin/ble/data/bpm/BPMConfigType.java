/*
 * Lists the two config commands, each carrying the command number that BPMConfigSetting.getCmd
 * reports.
 */
package com.calrovia.plugin.ble.data.bpm;

public enum BPMConfigType {
    /**
     * 同步测量数据
     */
    SyncData(18689),

    /**
     * 开始测量
     */
    StartMeasuring(18693);

    private int cmd;

    public int getCmd() {
        return cmd;
    }

    BPMConfigType(int cmd) {
        this.cmd = cmd;
    }
}
