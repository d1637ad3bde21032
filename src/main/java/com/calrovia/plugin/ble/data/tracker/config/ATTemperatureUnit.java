/*
 * Holds the temperature unit as one byte value. It can be built directly from a unit or decoded
 * from a settings record, and it encodes as [type, 1, unit].
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * Temperature unit item (Temperature, 0x01): one unit byte.
 */
public class ATTemperatureUnit extends ATConfigItem {

    private int unit;

    /**
     * This constructor is used when building a setting to send, and the byte constructor is used
     * when reading a reply; both set the same tag.
     */
    public ATTemperatureUnit(int unit) {
        this.type = ATSettingTag.Temperature.getValue();
        this.unit = unit;
    }

    public ATTemperatureUnit(byte[] payload) {
        this.type = ATSettingTag.Temperature.getValue();
        // A null or empty payload leaves unit at 0.
        if (payload == null || payload.length <= 0) {
            return;
        }
        unit = ByteUtils.toUnsignedInt(payload[0]);
    }

    public int getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return "ATTemperatureUnit{" +
                "unit=" + unit +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // A unit above 255 keeps only its low 8 bits when cast.
        return new byte[]{(byte) type, 0x01, (byte) unit};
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
