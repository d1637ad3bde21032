/*
 * Encodes to an empty byte array and reports 0xFFFE as its command, storing it in cmd.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

public class ATFileCancelSetting extends LSDeviceSyncSetting {

    @Override
    public byte[] encodeCmdBytes() {
        return new byte[0];
    }

    @Override
    public int getCmd() {
        cmd = 0xFFFE;
        return cmd;
    }
}
