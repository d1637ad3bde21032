/*
 * Decodes text fields and the unit byte from meter response content.
 */
package com.calrovia.plugin.ble.device.proto.bgm;

import com.calrovia.plugin.ble.utils.ByteUtils;

/** 
 * @业务用途：血糖仪<br>
 */
public class BgmUtils {

    public static final String UNIT_MMOL = "mmol/L";
    public static final String UNIT_MG = "mg/dL";

    /**
     * Null or empty input gives null.
     */
    public static String parseString(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return ByteUtils.bytes2utf8String(data);
    }

    /**
     * A first byte of 0x22 gives mmol/L; any other byte, or no data, gives mg/dL.
     */
    public static String parseUnit(byte[] data) {
        if (data == null || data.length == 0) {
            return UNIT_MG;
        }
        int uintType = ByteUtils.toUnsignedInt(data[0]);
        return uintType == 0x22 ? UNIT_MMOL : UNIT_MG;
    }
}
