/*
 * Adapts setting-command callbacks to an OnUpgradingListener. Progress passes straight through,
 * while each raw integer state is mapped through LSUpgradeState.getUpgradeState before it is
 * forwarded.
 */
package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.LSUpgradeState;

class UpgradingSettingListener extends OnSettingListener {

    final LSBluetoothManager manager;
    final OnUpgradingListener listener;

    UpgradingSettingListener(LSBluetoothManager manager, OnUpgradingListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onProgressUpdate(String cmd, int progress) {
        listener.onProgressUpdate(cmd, progress);
    }

    @Override
    public void onStateChanged(String cmd, int state, int errorCode) {
        LSUpgradeState mState = LSUpgradeState.getUpgradeState(state);

        // cmd is passed as the listener's mac argument and errorCode as its third argument.
        listener.onStateChanged(cmd, mState, errorCode);
    }
}
