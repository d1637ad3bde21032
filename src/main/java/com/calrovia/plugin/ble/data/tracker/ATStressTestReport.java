/*
 * Decodes a stress-test packet held in srcData into a list of ATStressTestItem. The header has a
 * command byte, a 32-bit flag, and three unsigned 16-bit values: remainCount, offset and dataSize.
 * Next come dataSize records, each a UTC int followed by an unsigned value byte.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATStressTestReport extends ATDeviceData {
    private int flag;
    private int remainCount;
    private int offset;
    private int dataSize;
    private List<ATStressTestItem> items;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public List<ATStressTestItem> getItems() {
        return items;
    }

    public void setItems(List<ATStressTestItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATPressureData{" +
                "remainCount=" + remainCount +
                ", offset=" + offset +
                ", dataSize=" + dataSize +
                ", dataList=" + items +
                '}';
    }

    public ATStressTestReport(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] data) {
        // Checks and reads the srcData field, not the data argument.
        if (srcData == null || srcData.length <= 0) {
            return;
        }

        try {

            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            // The flag is kept as a signed int, and the header totals 1+4+2+2+2 = 11 bytes.
            flag = buffer.getInt();
            remainCount = toUnsignedInt(buffer.getShort());
            offset = toUnsignedInt(buffer.getShort());
            dataSize = toUnsignedInt(buffer.getShort());
            items = new ArrayList<ATStressTestItem>();
            // Each record takes 5 bytes, so dataSize 4 needs 11 + 20 = 31 bytes. A shorter packet
            // underflows, which is caught below and leaves items partly filled.
            for (int index = 0; index < dataSize; index++) {
                ATStressTestItem item = new ATStressTestItem();
                item.setUtc(buffer.getInt());
                item.setValue(toUnsignedInt(buffer.get()));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
