/*
 * Holds one time value taken from the first payload byte and encodes it as three bytes: type, a
 * length of 1, and the value.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

public class ATBrightnessTime extends ATConfigItem {

    private int time;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "ATBrightnessTime{" +
                "time=" + time +
                '}';
    }

    public ATBrightnessTime(byte[] payload) {
        this.type = ATSettingTag.BrightnessTime.getValue();
        // type is set before the empty check, so an empty payload still yields a typed item with
        // time 0.
        if (payload == null || payload.length <= 0) {
            return;
        }
        time = ByteUtils.toUnsignedInt(payload[0]);
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The cast keeps only the low eight bits, so a time of 300 is sent as 44.
        return new byte[]{(byte) type, 0x01, (byte) time
        };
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
