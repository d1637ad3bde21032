/*
 * Builds the outgoing dial query frame for a chosen ATDialStyle, made of the command byte from
 * getCmd followed by the style's command byte.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 手表表盘查询
 */
public class ATDialQuerySetting extends LSDeviceSyncSetting {
    private ATDialStyle index;

    public ATDialStyle getIndex() {
        return index;
    }

    public void setIndex(ATDialStyle index) {
        this.index = index;
    }

    public ATDialQuerySetting(ATDialStyle index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "ATDialQuerySetting{" +
                "index=" + index +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        if (index == null)
            return null;

        try {
            // The buffer reserves six bytes but only two are written, and the copy keeps just the
            // written prefix, so a non-null result is two bytes: 0xF8 then the style code.
            ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + 4).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) getCmd());
            buffer.put((byte) index.getCommand());
            return Arrays.copyOf(buffer.array(), buffer.position());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCmd() {
        // Besides returning 0xF8, this stores it in the inherited cmd field, so cmd reflects it
        // once getCmd or encodeCmdBytes has run.
        cmd = 0xF8;
        return 0xF8;
    }
}
