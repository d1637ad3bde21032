/*
 * Builds the two-byte request asking the device for one config item, written as the command byte
 * and then the item's value.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

/**
 * Queries one config item (0x66): [0x66, item]. The device answers with a 0x67 frame
 * (ATConfigItemData).
 */
public class ATConfigQuerySetting extends LSDeviceSyncSetting {

    private ATConfigQueryCmd item;

    public ATConfigQuerySetting(ATConfigQueryCmd item) {
        this.item = item;
    }

    public ATConfigQueryCmd getItem() {
        return item;
    }

    @Override
    public String toString() {
        return "ATConfigQuerySetting{" +
                "item=" + item +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // With no item set, the request encodes as null.
        if (item == null) {
            return null;
        }
        // For example, Settings gives {0x66, 0x0B}.
        return new byte[]{(byte) getCmd(), (byte) item.getValue()};
    }

    @Override
    public int getCmd() {
        cmd = 0x66;
        return cmd;
    }
}
