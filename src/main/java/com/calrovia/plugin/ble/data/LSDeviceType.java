package com.calrovia.plugin.ble.data;

/**
 * Device families; LSDeviceInfo keeps the constant's name (toString) as its device type.
 */
public enum LSDeviceType {
    /**
     * The name is stored, not the ordinal, so renaming a constant changes the device types it
     * matches.
     */
    Unknown,
    ActivityTracker,
    WeightScale,
    FatScale,
    BloodPressureMeter,
    BloodGlucoseMeter,
    PulseOximeter,
    Electrocardiograph,
    KitchenScale,
    HeightMeter
}
