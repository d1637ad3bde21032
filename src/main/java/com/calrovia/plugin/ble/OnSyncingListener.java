package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;

/**
 * Base class for data sync callbacks; every method is empty, so subclasses override only what
 * they need.
 */
public abstract class OnSyncingListener {

    /**
     * Every callback has an empty body, so an override never needs to call super, and a callback
     * left alone simply drops its event.
     */
    public void onStateChanged(String mac, LSConnectState state) {}

    /**
     * Tracker data; eventCode is the command of the data packet.
     */
    public void onActivityTrackerDataUpdate(String mac, int eventCode, ATDeviceData data) {}

    /**
     * Device information read on connect (model, versions, battery).
     */
    public void onDeviceInfoUpdate(LSDeviceInfo device) {}

    /**
     * Measurements of the other device families (scale, blood pressure, glucose, ECG, ...).
     */
    public void onDeviceDataUpdate(String mac, IDeviceData data) {}
}
