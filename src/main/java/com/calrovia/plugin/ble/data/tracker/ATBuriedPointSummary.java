package com.calrovia.plugin.ble.data.tracker;

/**
 * Buried-point records of the 0x11 channel, laid out as ATBuriedPointData.
 */
public class ATBuriedPointSummary extends ATBuriedPointData {

    /**
     * No fields are added. Parsing is wholly inherited, so only the type tells the two apart.
     */
    public ATBuriedPointSummary(byte[] data) {
        super(data);
    }
}
