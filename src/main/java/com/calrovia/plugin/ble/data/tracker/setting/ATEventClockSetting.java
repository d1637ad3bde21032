/*
 * Reads the clock list from a config reply and builds the 0x69 set frame. Parsing goes through
 * ATCavoSettingProfile.parseClockItem and encoding through ATEventClockItem.toCavoProtoBytes, so
 * both directions share one 5-byte record layout.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSettingProfile;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Alarm/event clocks (0x69): [0x69, count, 5-byte clock records (ATEventClockItem)]. A config
 * reply carries the same count and records.
 */
public class ATEventClockSetting extends LSDeviceSyncSetting {

    /**
     * Only stored and reported; nothing in the encoding reads it.
     */
    private int itemValue;
    private List<ATEventClockItem> clocks;

    /**
     * Leaves clocks null; encodeCmdBytes then writes a count of zero.
     */
    public ATEventClockSetting() {
    }

    public ATEventClockSetting(int itemValue, byte[] data) {
        this.itemValue = itemValue;
        this.clocks = new ArrayList<>();
        // Null or empty data yields an empty, non-null list.
        if (data == null || data.length <= 0) {
            return;
        }
        int count = ByteUtils.toUnsignedInt(data[0]);
        // Stops at the declared count or when a whole record no longer fits; a count of 3 with 12
        // data bytes reads only two clocks.
        for (int i = 0; i < count && 1 + (i + 1) * 5 <= data.length; i++) {
            ATEventClockItem item = ATCavoSettingProfile.parseClockItem(Arrays.copyOfRange(data, 1 + i * 5, 1 + (i + 1) * 5));
            // Records that parse to null are dropped, so the list can be shorter than the count.
            if (item != null) {
                clocks.add(item);
            }
        }
    }

    public int getItemValue() {
        return itemValue;
    }

    public List<ATEventClockItem> getClocks() {
        return clocks;
    }

    public void setClocks(List<ATEventClockItem> clocks) {
        this.clocks = clocks;
    }

    @Override
    public String toString() {
        return "ATEventClockSetting{" +
                "itemValue=" + itemValue +
                ", clocks=" + clocks +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        int count = clocks == null ? 0 : clocks.size();
        // Two header bytes plus 5 per clock; three clocks give 17 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + count * 5).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) getCmd());
        // The count keeps only its low 8 bits, while every record is still written.
        buffer.put((byte) count);
        for (int i = 0; i < count; i++) {
            buffer.put(clocks.get(i).toCavoProtoBytes());
        }
        return buffer.array();
    }

    @Override
    public int getCmd() {
        cmd = 0x69;
        return cmd;
    }
}
