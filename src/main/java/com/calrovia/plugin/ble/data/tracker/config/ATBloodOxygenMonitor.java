/*
 * Holds the blood-oxygen monitor setting as an enable flag and a mode. It is built from the value
 * bytes of a settings record and encoded back as one tag-length-value item of a config frame.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * Blood oxygen monitor item (BloodOxygen, 0x20): enable byte (1 on), then the mode byte.
 */
public class ATBloodOxygenMonitor extends ATConfigItem {

    private boolean enable;
    private int mode;

    public ATBloodOxygenMonitor(byte[] payload) {
        this.type = ATSettingTag.BloodOxygen.getValue();
        // With a null or empty payload, enable stays false and mode stays 0, while type is already
        // set, so the item still encodes.
        if (payload == null || payload.length <= 0) {
            return;
        }
        // A first byte that does not convert to 1 leaves enable false.
        enable = ByteUtils.toUnsignedInt(payload[0]) == 1;
        // A one-byte payload sets only enable and leaves mode at 0.
        if (payload.length > 1) {
            mode = ByteUtils.toUnsignedInt(payload[1]);
        }
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "ATBloodOxygenMonitor{" +
                "enable=" + enable +
                ", mode=" + mode +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The length byte 2 counts the enable and mode bytes; a mode above 255 keeps only its low
        // 8 bits.
        return new byte[]{(byte) type, 0x02, (byte) (enable ? 1 : 0), (byte) mode};
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 1;
    }
}
