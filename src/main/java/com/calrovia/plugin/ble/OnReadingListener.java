package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATImageInfo;

public abstract class OnReadingListener {
    
    /**
     * 设备电池电量更新
     * @param mac 设备mac
     * @param devBatteryInfo 电池信息, {@link com.calrovia.plugin.ble.data.tracker.ATBatteryInfo}
     */
    public void onDeviceBatteryInfoUpdate(String mac, ATBatteryInfo devBatteryInfo) {}
    
    
    /**
     * 设备支持的表盘信息更新，或者屏显信息更新
     * @param mac 设备mac
     * @param imageInfo 设备屏显的表盘信息 {@link com.calrovia.plugin.ble.data.tracker.ATImageInfo}
     */
    public void onDeviceImageInfoUpdate(String mac, ATImageInfo imageInfo) {}
}
