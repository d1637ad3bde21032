/*
 * Callback contract that reports upgrade progress and state changes for a device identified by its
 * mac.
 */
package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.LSUpgradeState;

public interface OnUpgradingListener {

    void onProgressUpdate(String mac, int progress);

    void onStateChanged(String mac, LSUpgradeState upgradeState, int progress);
}
