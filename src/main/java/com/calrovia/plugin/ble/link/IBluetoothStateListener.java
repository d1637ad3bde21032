package com.calrovia.plugin.ble.link;

/**
 * 蓝牙状态监听
 */
public interface IBluetoothStateListener {
    /**
     * 状态变化监听
     *
     * @param blueState 当前状态
     */
    void onBluetoothStateChanged(int blueState);

}
