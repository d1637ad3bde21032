/*
 * Abstract sync-setting type under IDeviceSetting that adds no members of its own.
 */
package com.calrovia.plugin.ble.data;

public abstract class LSDeviceSyncSetting extends IDeviceSetting {

}
