/*
 * Holds the incoming-call reminder switch, either given by the caller or read from a reply's first
 * byte, and writes it as a two-byte frame.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * Incoming-call reminder (0x6A): [0x6A, enable]. The config reply carries the enable byte.
 */
public class ATMessageReminder extends LSDeviceSyncSetting {

    private boolean enable;

    public ATMessageReminder(boolean enable) {
        this.enable = enable;
    }

    public ATMessageReminder(byte[] settingData) {
        // Null or empty data leaves enable false.
        if (settingData == null || settingData.length <= 0) {
            return;
        }
        // Only exactly 1 means on; 2 or 0xFF read as off.
        enable = ByteUtils.toUnsignedInt(settingData[0]) == 1;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "ATMessageReminder{" +
                "enable=" + enable +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The second byte is always 0 or 1, whatever was read in.
        return new byte[]{(byte) getCmd(), (byte) (enable ? 1 : 0)};
    }

    @Override
    public int getCmd() {
        cmd = 0x6A;
        return cmd;
    }
}
