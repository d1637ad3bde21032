/*
 * Parses a blood oxygen record page: a seven-byte header of command, remaining count, offset and
 * item count, then six-byte items that become ATBloodOxygenItem objects with a formatted measure
 * time. Parsing runs once from the ATDeviceData constructor, and the setters let callers replace
 * header fields and the list afterward. parse leaves utcOffset at 0, and only setUtcOffset changes
 * it.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Blood oxygen (0x83, 0x8A, 0x8E): cmd, 2-byte remain count, 2-byte data offset, 2-byte data size,
 * then 6-byte items: 4-byte UTC, SpO2 byte, one reserved byte.
 */
public class ATBloodOxygenData extends ATDeviceData {

    private int remainCount;
    private int dataOffset;
    private int dataSize;
    private int utcOffset;
    private List<ATBloodOxygenItem> bloodOxygens;

    public ATBloodOxygenData(byte[] data) {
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
            // The list is created only after the whole header is read, so a frame shorter than
            // seven bytes throws first and getBloodOxygens returns null, as it does for a null or
            // empty frame.
            bloodOxygens = new ArrayList<>();
            // Stops at whichever comes first, a partial item or dataSize items; for example,
            // dataSize 2 with 20 payload bytes reads two items and ignores the last 8 bytes.
            while (buffer.remaining() >= 6 && bloodOxygens.size() < dataSize) {
                ATBloodOxygenItem item = new ATBloodOxygenItem();
                // The mask keeps the UTC unsigned, so bytes FF FF FF FF give 4294967295 rather
                // than -1.
                item.setUtc(buffer.getInt() & 0xFFFFFFFFL);
                item.setBloodOxygen(toUnsignedInt(buffer.get()));
                // Skips the reserved byte so that the next item starts on its six-byte boundary.
                buffer.get();
                item.setMeasureTime(formatUtcTime(item.getUtc()));
                bloodOxygens.add(item);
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

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public List<ATBloodOxygenItem> getBloodOxygens() {
        return bloodOxygens;
    }

    public void setBloodOxygens(List<ATBloodOxygenItem> bloodOxygens) {
        this.bloodOxygens = bloodOxygens;
    }

    @Override
    public String toString() {
        return "ATBloodOxygenData{" +
                "cmd=" + cmd +
                ", remainCount=" + remainCount +
                ", dataOffset=" + dataOffset +
                ", dataSize=" + dataSize +
                ", utcOffset=" + utcOffset +
                ", bloodOxygens=" + bloodOxygens +
                '}';
    }
}
