package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

/**
 * Watch-face transfer state sent back to the device (0xB9): [0xB9, status], status an
 * ATDialSyncStatus value.
 */
public class ATDialStatusSetting extends LSDeviceSyncSetting {

    private int status;

    public ATDialStatusSetting(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ATDialStatusSetting{" +
                "status=" + status +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Two bytes, the command then the status; a status above 255 keeps only its low 8 bits.
        return new byte[]{(byte) getCmd(), (byte) status};
    }

    @Override
    public int getCmd() {
        // Sets the inherited cmd field on each call.
        cmd = 0xB9;
        return cmd;
    }
}
