/*
 * Carries the name of the data to read back from a device as a sync setting. encodeCmdBytes
 * returns an empty array, so the setting has no payload bytes. getCmd returns 0xFFFD, a value
 * wider than one byte, and also stores it in the inherited cmd field.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

/**
 * 数据回传请求setting
 */
public class ATReadSetting extends LSDeviceSyncSetting {
    //回传的数据	1字节指令
    private String readName;

    public String getReadName() {
        return readName;
    }

    public void setReadName(String readName) {
        this.readName = readName;
    }

    @Override
    public String toString() {
        return "ATReadSetting{" +
                "readName='" + readName + '\'' +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        return new byte[0];
    }

    @Override
    public int getCmd() {
        this.cmd = 0xFFFD;
        return cmd;
    }
}
