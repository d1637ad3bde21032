/*
 * Reads the sedentary reminder list from a config reply and writes it back as the 0x6E set frame,
 * using ATSedentaryItem for each 7-byte payload in both directions.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sedentary reminders (0x6E): [0x6E, count, 7-byte ATSedentaryItem payloads]. The config reply
 * carries the same count and payloads.
 */
public class ATSedentarySetting extends LSDeviceSyncSetting {

    private List<ATSedentaryItem> items;

    public ATSedentarySetting(List<ATSedentaryItem> items) {
        this.items = items;
    }

    public ATSedentarySetting(byte[] settingData) {
        this.items = new ArrayList<>();
        // Null or empty data yields an empty, non-null list.
        if (settingData == null || settingData.length <= 0) {
            return;
        }
        int count = ByteUtils.toUnsignedInt(settingData[0]);
        // Stops at the count or when a whole payload no longer fits; a count of 2 with 10 bytes
        // reads one item.
        for (int i = 0; i < count && 1 + (i + 1) * 7 <= settingData.length; i++) {
            ATSedentaryItem item = new ATSedentaryItem(Arrays.copyOfRange(settingData, 1 + i * 7, 1 + (i + 1) * 7));
            // Index is the 1-based position in the reply.
            item.setIndex(i + 1);
            items.add(item);
        }
    }

    public List<ATSedentaryItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "ATSedentarySetting{" +
                "items=" + items +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getCmd());
        // A null list writes only [0x6E, 0]; write(int) keeps only the low 8 bits of the count.
        out.write(items == null ? 0 : items.size());
        if (items != null) {
            for (ATSedentaryItem item : items) {
                // Each item adds its 7 payload bytes, so two items give a 16-byte frame.
                byte[] itemBytes = item.encodeCmdBytes();
                // Skips the item's tag and length bytes.
                out.write(itemBytes, 2, itemBytes.length - 2);
            }
        }
        return out.toByteArray();
    }

    @Override
    public int getCmd() {
        cmd = 0x6E;
        return cmd;
    }
}
