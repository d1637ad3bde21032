/*
 * Decodes a one-byte heart-rate switch state from a device payload under the fixed tag 0x18. It
 * has no encoding, because encodeCmdBytes returns an empty array.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

public class ATHeartRateSwitch extends ATConfigItem {

    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ATHeartRateSwitch{" +
                "state=" + state +
                '}';
    }

    public ATHeartRateSwitch(byte[] bytes) {
        // Null or empty input returns before the tag is set, leaving state at 0.
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        type = 0x18;
        // Only the first byte is read, and any further bytes are ignored.
        state=ByteUtils.toUnsigned(bytes[0]);
    }

    @Override
    public byte[] encodeCmdBytes() {

        return new byte[0];
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 0;
    }
}
