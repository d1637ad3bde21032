/*
 * Decodes a mood summary reply whose second byte selects the payload. Types 1 and 2 fill items
 * with ATMoodItem records, type 3 fills batteries with ATMoodBattery records, and any other type
 * sets only cmd. Each known type shares a five-byte header of cmd, type, length, count and
 * remainCount before its records. Unlike ATIotDeviceInfo, parse has no try block, so a truncated
 * array raises an index exception to the caller.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 情绪统计数据
 */
public class ATMoodSummary extends ATDeviceData {

    /**
     * 剩余待同步条数
     */
    private int remainCount;

    /**
     * 当前同步条数
     */
    private int count;

    /**
     * 情绪列表
     */
    private List<ATMoodItem> items;


    /**
     * Set only by a type 3 parse; types 1 and 2 leave it untouched.
     */
    private List<ATMoodBattery> batteries;
    /**
     * Stored from the third byte but not used to bound any loop below.
     */
    private int length;

    public List<ATMoodBattery> getBatteries() {
        return batteries;
    }

    public void setBatteries(List<ATMoodBattery> batteries) {
        this.batteries = batteries;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ATMoodItem> getItems() {
        return items;
    }

    public void setItems(List<ATMoodItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATMoodSummary{" +
                ", broadcastId='" + broadcastId + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", remainCount=" + remainCount +
                ", count=" + count +
                ", items=" + items +
                ", batteries=" + batteries +
                '}';
    }

    public ATMoodSummary(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] src) {
        if (src == null || src.length == 0) {
            return;
        }
        // index walks src by hand; every known branch advances it to 5 before the first record.
        int index = 0;
        cmd = toUnsignedInt(src[index]);
        index++;
        // The type byte is read without advancing index; each branch steps past it itself.
        int type = toUnsignedInt(src[index]);


        if (type == 1) {
            index++;
            length = toUnsignedInt(src[index]);
            index++;
            count = toUnsignedInt(src[index]);
            index++;
            remainCount = toUnsignedInt(src[index]);
            index++;
            items = new ArrayList<>();
            // A count of zero skips the records, but a nonzero count does not limit them: the loop
            // runs while at least 5 bytes remain. Example: a 15-byte type 1 array yields records
            // at 5 and 10, then stops at index 15.
            if (count > 0) {
                do {
                    byte[] dst = new byte[4];
                    System.arraycopy(src, index, dst, 0, dst.length);
                    index += dst.length;
                    int level = toUnsignedInt(src[index]);
                    long timestamp = ByteUtils.bytesToLong(dst);
                    index += 1;
                    ATMoodItem item = new ATMoodItem(timestamp, level);
                    items.add(item);
                } while (src.length - index >= 5);
            }
        } else if (type == 2) {

            index++;
            length = toUnsignedInt(src[index]);
            index++;
            count = toUnsignedInt(src[index]);
            index++;
            remainCount = toUnsignedInt(src[index]);
            index++;
            items = new ArrayList<>();
            if (count > 0) {
                do {
                    byte[] dst = new byte[4];
                    System.arraycopy(src, index, dst, 0, dst.length);
                    index += dst.length;
                    // Type 2 records are 7 bytes: 4 timestamp bytes, a 2-byte big-endian duration,
                    // then the level byte.
                    byte[] durationTime = new byte[2];
                    System.arraycopy(src, index, durationTime, 0, durationTime.length);
                    index += durationTime.length;
                    int level = toUnsignedInt(src[index]);
                    long timestamp = ByteUtils.bytesToLong(dst);
                    index += 1;
                    ATMoodItem item = new ATMoodItem(timestamp, level);
                    item.setDurationTime(ByteUtils.bytesToIntBigEndian(durationTime));
                    items.add(item);
                } while (src.length - index >= 5);
            }
        } else if (type == 3) {
            index++;
            length = toUnsignedInt(src[index]);
            index++;
            count = toUnsignedInt(src[index]);
            index++;
            remainCount = toUnsignedInt(src[index]);
            index++;
            batteries = new ArrayList<>();
            // Same 5-byte layout as type 1, but the byte after the timestamp becomes a battery
            // value, and items is not reset.
            if (count > 0) {
                do {
                    byte[] dst = new byte[4];
                    System.arraycopy(src, index, dst, 0, dst.length);
                    index += dst.length;
                    int value = toUnsignedInt(src[index]);
                    long timestamp = ByteUtils.bytesToLong(dst);
                    index += 1;
                    ATMoodBattery item = new ATMoodBattery(timestamp, value);
                    batteries.add(item);
                } while (src.length - index >= 5);
            }
        }
    }
}
