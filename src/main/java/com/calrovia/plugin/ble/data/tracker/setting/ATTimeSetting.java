/*
 * Sends a device time update by wrapping the single ATTime in a one-item config list.
 * ATConfigItemSetting then encodes it, so the bytes follow the same format as any other
 * config-item setting.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.data.tracker.config.ATTime;

import java.util.ArrayList;
import java.util.List;

public class ATTimeSetting extends LSDeviceSyncSetting {

    private ATTime time;

    public ATTime getTime() {
        return time;
    }

    public void setTime(ATTime time) {
        this.time = time;
    }public ATTimeSetting(ATTime time){
        this.time = time;
    }

    @Override
    public String toString() {
        return "ATTimeSetting{" +
                "time=" + time +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // A new list and ATConfigItemSetting are built on each call, so a time changed through
        // setTime is used by the next encoding.
        List<ATConfigItem> items = new ArrayList<>();
        items.add(time);
        ATConfigItemSetting setting = new ATConfigItemSetting(items);
        return setting.encodeCmdBytes();
    }

    @Override
    public int getCmd() {
        // This uses command 251, the same as ATConfigItemSetting.
        cmd = 251;
        return cmd;
    }

}
