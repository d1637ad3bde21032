package com.calrovia.plugin.ble.link;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.other.BleScanResults;

/**
 * 扫描事件监听器
 */

public abstract class IBScanResultsListener {

    /**
     * 扫描结果
     */
    public void onScanResults(BleScanResults scanResult) {
    }

    /**
     * 匹配到的设备
     */
    public void onDeviceScanResults(String macAddress, LSDeviceInfo deviceInfo) {
    }

    /**
     * 扫描失败
     */
    public void onScanFailure() {
    }

    /**
     * 扫描超时
     */
    public void onScanTimeout() {
    }

}
