/*
 * Holds fixed GATT UUIDs for a blood pressure device. Each one is a 16-bit value placed on the
 * Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb. SERVICE, FEATURE, MEASUREMENT and CUFF
 * are the standard Blood Pressure service and characteristics. The BMP-prefixed group sits beside
 * a custom service.
 */
package com.calrovia.plugin.ble.device.proto;

import java.util.UUID;

public final class BloodPressureUuids {

    // Blood pressure service
    public static final UUID SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2A49 is the standard Blood Pressure Feature characteristic.
     */
    public static final UUID FEATURE = UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2A35 is the standard Blood Pressure Measurement characteristic, which the standard
     * delivers by indication.
     */
    public static final UUID MEASUREMENT = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2A36 is the standard Intermediate Cuff Pressure characteristic, which the standard sends
     * by notification while a measurement runs.
     */
    public static final UUID CUFF = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");

    public static final UUID ERROR = UUID.fromString("00002BDD-0000-1000-8000-00805f9b34fb");

    public static final UUID CUSTOM_BIND = UUID.fromString("00002BDE-0000-1000-8000-00805f9b34fb");

    public static final UUID ADC = UUID.fromString("0000FE59-0000-1000-8000-00805f9b34fb");


    /**
     * The BMP UUIDs that follow use the same base with values from 8A01 upward; nothing in this
     * class ties any of them to this service.
     */
    public static final UUID BMPCustomService = UUID.fromString("00008A81-0000-1000-8000-00805f9b34fb");

    public static final UUID BMPMeasurementTimeInterval = UUID.fromString("00008A01-0000-1000-8000-00805f9b34fb");

    public static final UUID BMPMeasurementInformation = UUID.fromString("00008A02-0000-1000-8000-00805f9b34fb");

    public static final UUID BMPMeasurementDelete = UUID.fromString("00008A03-0000-1000-8000-00805f9b34fb");

    public static final UUID BMPMeasurementGetLatest = UUID.fromString("00008A04-0000-1000-8000-00805f9b34fb");

    public static final UUID BMPMeasurementErrorData = UUID.fromString("00008A05-0000-1000-8000-00805f9b34fb");

    public static final UUID BMPMeasurement24h = UUID.fromString("00008A06-0000-1000-8000-00805f9b34fb");

    public static final UUID BMPCloseBTConnection = UUID.fromString("00008A08-0000-1000-8000-00805f9b34fb");

}
