/*
 * Decodes a meditation-record packet: a seven-byte header of cmd and three unsigned shorts, then
 * fixed six-byte items. Each item is built into an ATMeditationItem from its UTC and duration.
 * remainCount and dataOffset are only stored for callers; parse uses dataSize alone to bound the
 * item loop.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Meditation records (0x84): cmd, 2-byte remain count, 2-byte data offset, 2-byte data size,
 * then 6-byte items: 4-byte UTC, 2-byte duration.
 */
public class ATMeditationData extends ATDeviceData {

    private int remainCount;
    private int dataOffset;
    private int dataSize;
    private List<ATMeditationItem> items;

    public ATMeditationData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            remainCount = toUnsignedInt(buffer.getShort());
            dataOffset = toUnsignedInt(buffer.getShort());
            dataSize = toUnsignedInt(buffer.getShort());
            items = new ArrayList<>();
            // Both limits apply: a partial trailing item is skipped and dataSize caps the count.
            // With dataSize 5 and 20 bytes after the header, three items are read and the last two
            // bytes are ignored.
            while (buffer.remaining() >= 6 && items.size() < dataSize) {
                long utc = buffer.getInt() & 0xFFFFFFFFL;
                // The UTC is read before the duration, matching the order inside each item.
                items.add(new ATMeditationItem(utc, toUnsignedInt(buffer.getShort())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRemainCount() {
        return remainCount;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataSize() {
        return dataSize;
    }

    public List<ATMeditationItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "ATMeditationData{" +
                "cmd=" + cmd +
                ", remainCount=" + remainCount +
                ", dataOffset=" + dataOffset +
                ", dataSize=" + dataSize +
                ", items=" + items +
                '}';
    }
}
