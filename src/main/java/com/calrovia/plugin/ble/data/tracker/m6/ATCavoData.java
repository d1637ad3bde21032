package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.IDeviceData;

/**
 * Base for Cavo frames; each subclass encodes itself through toBytes.
 */
public abstract class ATCavoData  extends IDeviceData {

    public abstract  byte[] toBytes();
}
