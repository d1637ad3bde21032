/*
 * Holds the standard Bluetooth Current Time Service UUID (0x1805) and its Current Time, Local Time
 * Information and Reference Time Information characteristics. Each one is set on the standard base
 * UUID.
 */
package com.calrovia.plugin.ble.device.proto;

import java.util.UUID;

public final class TimeUuids {

    /**
     * 存储时钟信息
     */
    public static final UUID SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");

    public static final UUID CURRENT_TIME = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");

    public static final UUID LOCAL_TIME = UUID.fromString("00002A0F-0000-1000-8000-00805f9b34fb");

    public static final UUID REFERENCE_TIME = UUID.fromString("00002A14-0000-1000-8000-00805f9b34fb");

}
