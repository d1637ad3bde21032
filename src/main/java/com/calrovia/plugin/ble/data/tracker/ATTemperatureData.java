/*
 * Parses a tracker temperature packet into either a timestamped batch of readings or a single
 * reading with status flags. parse looks at the first byte: a packet of at least 10 bytes starting
 * with 0x54 is read as a header of command, UTC time, offset, remaining count and data size,
 * followed by 2-byte items. Any other non-empty packet goes to parseCavoTempData, which reads flag
 * bits, a raw value, an item offset, a seconds byte and hrValue. Results are kept in fields that
 * the getters return, and each branch allocates its own new lists.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATTemperatureData extends ATDeviceData {
    protected int offset;
    private long utc;
    private float value;
    private int hrValue;
    private int itemOffset;
    /**
     * Set in parseCavoTempData as itemOffset * 60 plus the seconds byte, so itemOffset 3 with a
     * seconds byte of 15 gives 195.
     */
    private int timeOffset;//seconds

    protected int remainCount;
    protected int dataSize;

    private List<Integer> animationStatus;
    private List<Integer> adjustStatus;
    private List<Integer> wearStatus;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getHrValue() {
        return hrValue;
    }

    public void setHrValue(int hrValue) {
        this.hrValue = hrValue;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public int getItemOffset() {
        return itemOffset;
    }

    public void setItemOffset(int itemOffset) {
        this.itemOffset = itemOffset;
    }

    public List<Integer> getAnimationStatus() {
        return animationStatus;
    }

    public void setAnimationStatus(List<Integer> animationStatus) {
        this.animationStatus = animationStatus;
    }

    public List<Integer> getAdjustStatus() {
        return adjustStatus;
    }

    public void setAdjustStatus(List<Integer> adjustStatus) {
        this.adjustStatus = adjustStatus;
    }

    public List<Integer> getWearStatus() {
        return wearStatus;
    }

    public void setWearStatus(List<Integer> wearStatus) {
        this.wearStatus = wearStatus;
    }

    public List<Float> getItems() {
        return items;
    }

    public void setItems(List<Float> items) {
        this.items = items;
    }

    /**
     * In the 0x54 branch this holds readings in units of raw/100; parseCavoTempData resets it to
     * an empty list and never adds to it.
     */
    private List<Float> items;

    public ATTemperatureData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // The header is 1 command byte, a 4-byte time, a 1-byte offset, a 2-byte remaining count
        // and a 2-byte data size, 10 bytes in total, which is why 10 is the minimum length.
        if (data.length >= 10 && toUnsignedInt(data[0]) == 0x54) {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            this.cmd = toUnsignedInt(buffer.get());
            // getInt is signed, so a time with the top bit set is stored in the long as a negative
            // number.
            this.utc = buffer.getInt();
            this.measureTime = formatUtcTime(utc);
            // The offset byte is scaled by 60, so a byte of 8 becomes 480.
            this.offset = toUnsignedInt(buffer.get()) * 60;
            this.remainCount = toUnsignedInt(buffer.getShort());
            this.dataSize = toUnsignedInt(buffer.getShort());
            int p = buffer.position();
            // The item bytes are copied from srcData, not from the data argument, starting where
            // the header ended (position 10).
            byte[] temp = new byte[srcData.length - p];
            System.arraycopy(srcData, p, temp, 0, temp.length);
            items = new ArrayList<Float>();
            ByteBuffer buffer2 = ByteBuffer.wrap(temp).order(ByteOrder.BIG_ENDIAN);
            int count = 0;
            // Items are read only while at least two bytes remain, so a packet with no item bytes
            // yields an empty list and a trailing odd byte is ignored.
            while (buffer2.remaining() >= 2) {
                int v = ByteUtils.toUnsignedShort(buffer2.getShort());
                // Each raw value is in hundredths, so 0x0E74 (3700) becomes 37.0.
                float value = (float) (v * 0.01);
                items.add(value);
                count++;
                int pos = buffer2.position();
                if ((pos + 2) <= temp.length) {
                    continue;
                }
                break;
            }
        } else {
            parseCavoTempData(data);
        }
    }

    private void parseCavoTempData(byte[] data) {
        animationStatus = new ArrayList<>();
        adjustStatus = new ArrayList<>();
        wearStatus = new ArrayList<>();
        items = new ArrayList<Float>();
        // Packets of 8 or more bytes use this layout: byte 1 holds flags (bit 2 animation, bit 1
        // adjust, bit 0 wear), bytes 2-3 hold the raw value in tenths, bytes 4-5 the item offset,
        // byte 6 seconds and byte 7 hrValue.
        if (data.length >= 8) {
            animationStatus.add((data[1] >> 2) & 0x1);
            adjustStatus.add((data[1] >> 1) & 0x1);
            wearStatus.add((data[1] & 0x1));
            // Byte 3 is masked so that sign extension cannot spill into the high byte, and the
            // final mask keeps 16 bits.
            int v = (data[2] << 8 | (data[3] & 0xff)) & 0xffff;
            if (v > 0) {
                boolean isAnimationStatus = animationStatus.get(0) == 1;
                if(isAnimationStatus) {
                    this.value = v / 10.0f;
                }else if (v >= 368) {
                    this.value = v / 10.0f;
                } else {
                    // When both wear and adjust are set and the value is below 368, the distance
                    // below 368 is cut to a twentieth with integer division. For example, 348
                    // gives 368 - 20/20 = 367 (36.7), while 360 gives 368 - 8/20 = 368 (36.8).
                    if (wearStatus.get(0) == 1 && adjustStatus.get(0) == 1) {
                        int offsetValue = 368 - v;
                        v = 368 - offsetValue / 20;
                        this.value = v / 10.0f;
                    } else {
                        this.value = v / 10.0f;
                    }
                }
            } else {
                // A raw value of 0 leaves value at 0 whatever the flags say.
                this.value = 0;
            }
            float float_value = v / 10.0f;
            this.itemOffset = (data[4] << 8 | (data[5] & 0xff)) & 0xffff;
            int second = data[6] & 0xff;
            this.hrValue = data[7] & 0xff;
            this.timeOffset = itemOffset * 60 + second;

        } else {
            // This branch reads bytes 0 to 3, so it needs at least four bytes; the three status
            // lists stay empty here.
            int item = (data[0] << 8 | (data[1] & 0xff)) & 0xffff;
            int second = data[2] & 0xff;
            this.hrValue = data[3] & 0xff;
            this.itemOffset = item;
            this.timeOffset = item * 60 + second;
        }
    }


    @Override
    public String toString() {
        // Only the header fields and the items appear; value, hrValue and the status lists are
        // left out.
        return "ATTemperatureData{" +
                ", offset=" + offset +
                ", remainCount=" + remainCount +
                ", dataSize=" + dataSize +
                ", utc=" + utc +
                ", items=" + floatArrayToString(items) +
                '}';
    }
}
