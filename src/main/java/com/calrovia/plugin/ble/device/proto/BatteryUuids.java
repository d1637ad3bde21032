package com.calrovia.plugin.ble.device.proto;

import java.util.UUID;

/**
 * UUIDs for the standard battery service and its level characteristic.
 */
public final class BatteryUuids {

    /**
     * This is the standard SIG Battery Service, short id 0x180F, on the Bluetooth base UUID.
     */
    public static final UUID SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    /**
     * Battery level is read from this characteristic.
     */
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

}
