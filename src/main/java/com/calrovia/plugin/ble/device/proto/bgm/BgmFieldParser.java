/*
 * Turns packet content bytes into device fields: text for the serial number or version, and a unit
 * label chosen from the first content byte.
 */
package com.calrovia.plugin.ble.device.proto.bgm;

import com.calrovia.plugin.ble.utils.ByteUtils;

public class BgmFieldParser {

    public static final String UNIT_MMOL = "mmol/L";
    public static final String UNIT_MG = "mg/dL";


    /**
     * Returns null rather than an empty string when there is nothing to decode.
     */
    public static String parseSerialNumber(byte[] content) {
        if (null == content || content.length == 0) {
            return null;
        }
        return ByteUtils.bytesToString(content);
    }


    /**
     * Null or empty content defaults to mg/dL. Only a first byte of 0x22 selects mmol/L, and any
     * bytes after the first are ignored.
     */
    public static String parseUnit(byte[] content) {
        if (null == content || content.length == 0) {
            return UNIT_MG;
        }
        int unitCode = ByteUtils.byteToInt(content[0]);
        if (unitCode == 0x22) {
            return UNIT_MMOL;
        }
        return UNIT_MG;
    }


}
