/*
 * Abstract source of a device's MAC, advertisement data, connection interval and working mode for
 * one connection.
 */
package com.calrovia.plugin.ble.link.gatt;

public abstract class DeviceConnectParams
{
    protected abstract String getDeviceMac();

    protected abstract String getAdvertisementData();

    protected abstract int getConnectionInterval();

    public abstract String getWorkingMode();
}
