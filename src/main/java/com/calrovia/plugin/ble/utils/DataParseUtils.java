package com.calrovia.plugin.ble.utils;

import com.calrovia.plugin.ble.data.LSDeviceInfo;

/**
 * Values worked out from device data.
 */
public class DataParseUtils {

    /** Battery voltage taken as empty and as full (lithium cell; the A5 voltage byte reads 1.6 V to 4.15 V). */
    private static final float EMPTY_VOLTAGE = 3.4f;
    private static final float FULL_VOLTAGE = 4.15f;

    /**
     * Progress in percent of offset bytes out of total.
     */
    public static int getProcessValue(int total, int offset) {
        return (int) ByteUtils.percentOf(offset, total);
    }

    /**
     * Battery level in percent from the voltage, linear between the empty and full voltage and
     * kept within 0..100. The tree gives no per-model curve, so every model uses this one.
     */
    public static int getPedometerBattery(LSDeviceInfo deviceInfo, float voltage) {
        // At or below 3.4 V the level is 0; at or above 4.15 V it is 100.
        if (voltage <= EMPTY_VOLTAGE) {
            return 0;
        }
        if (voltage >= FULL_VOLTAGE) {
            return 100;
        }
        // For example, 3.775 V gives (0.375 * 100 / 0.75) = 50.
        return Math.round((voltage - EMPTY_VOLTAGE) * 100 / (FULL_VOLTAGE - EMPTY_VOLTAGE));
    }
}
