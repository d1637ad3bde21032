/*
 * Base class for pairing callbacks with empty defaults; subclasses override only the pairing-state
 * or pairing-message events they need.
 */
package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;

public abstract class OnPairingListener {
    
    public void onStateChanged(LSDeviceInfo devInfo, int paringState) {}
    
    public void onMessageUpdate(String mac, LSDevicePairSetting msg) {}
}
