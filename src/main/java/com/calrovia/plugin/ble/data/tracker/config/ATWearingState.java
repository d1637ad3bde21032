/*
 * Decodes the wearing state from the first byte of a received payload and offers no outgoing
 * encoding.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

/***
 * Wearing state of the tracker.
 */
public class ATWearingState extends ATConfigItem {
    /**
     * false: The device is not worn.
     * true: The device is worn.
     */
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ATWearingState{" +
                "enable=" + enable +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        return null;
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 0;
    }

    public ATWearingState(byte[] data) {
        // Null or empty data returns before type is assigned, which leaves enable false.
        if (data == null || data.length <= 0) {
            return;
        }
        this.type = 0x670F;
        // Only a first byte of exactly 0x01 counts as worn; 0x00 and 0x02 both give false, and
        // later bytes are ignored.
        enable = ByteUtils.toUnsigned(data[0]) == 0x01;
    }
}
