/*
 * Holds the screen brightness as one value that is decoded from a settings record and encoded back
 * as a three-byte tag-length-value item.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * Screen brightness item (Brightness, 0x03): one value byte, as ATBrightnessTime.
 */
public class ATBrightness extends ATConfigItem {

    private int value;

    public ATBrightness(byte[] payload) {
        this.type = ATSettingTag.Brightness.getValue();
        // A null or empty payload leaves value at 0, but type is set first, so the item can still
        // be encoded.
        if (payload == null || payload.length <= 0) {
            return;
        }
        value = ByteUtils.toUnsignedInt(payload[0]);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ATBrightness{" +
                "value=" + value +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The layout is [type, 1, value]; for example, value 80 gives {type, 0x01, 0x50}.
        return new byte[]{(byte) type, 0x01, (byte) value};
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
