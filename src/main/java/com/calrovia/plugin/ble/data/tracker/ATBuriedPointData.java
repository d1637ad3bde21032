/*
 * Decodes one event-tracking reply from a device. A 7-byte big-endian header holds the command,
 * the count of packets still unsent, and the byte offset and length of this chunk. The remaining
 * bytes are cut into 8-byte event records. Parsing writes directly into the fields that the
 * getters expose, so a failure part way through leaves any values already set.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 埋点
 */

public class ATBuriedPointData extends ATDeviceData {

    // 未发送的包数量
    private int remainCount;
    // 当前返回的位置、以字节为单位
    private int dataOffset;
    // 当前返回的字节长度
    private int dataSize;
    // 埋点事件列表
    private List<ATBuriedPointItem> items;

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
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

    public List<ATBuriedPointItem> getItems() {
        return items;
    }

    public void setItems(List<ATBuriedPointItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATBuriedPointData{" +
                "remainCount=" + remainCount +
                ", dataOffset=" + dataOffset +
                ", dataSize=" + dataSize +
                ", items=" + items +
                '}';
    }

    public ATBuriedPointData(byte[] bytes) {
        super(bytes);
    }

    @Override
    public void parse(byte[] bytes) {
        if (null == bytes || bytes.length <= 0)
            return;

        try {
            // The header is 1 byte of cmd followed by three 2-byte unsigned values, so records
            // start at position 7. An input shorter than 7 bytes throws partway through, and the
            // catch below handles it.
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(byteBuffer.get());
            remainCount = toUnsignedInt(byteBuffer.getShort());
            dataOffset = toUnsignedInt(byteBuffer.getShort());
            dataSize = toUnsignedInt(byteBuffer.getShort());

            byte[] itemByte = new byte[bytes.length - byteBuffer.position()];
            byteBuffer.get(itemByte, 0, itemByte.length);

            byteBuffer = ByteBuffer.wrap(itemByte).order(ByteOrder.BIG_ENDIAN);
            items = new ArrayList<>();
            // Each record is a 4-byte UTC value, a 2-byte menu code and a 2-byte event code. For
            // example, 16 record bytes give two items: after the second, 16 - 16 = 0 < 8 ends the
            // loop. A tail shorter than 8 bytes is dropped.
            do {
                // The body runs before the length check, so fewer than 8 record bytes make this
                // getInt throw, and items stays empty.
                long utc = byteBuffer.getInt();
                int menuCode = toUnsignedInt(byteBuffer.getShort());
                int eventCode = toUnsignedInt(byteBuffer.getShort());
                ATBuriedPointItem item = new ATBuriedPointItem();
                item.setUtc(utc);
                item.setEventCode(eventCode);
                item.setMenuCode(menuCode);

                items.add(item);

            }while (itemByte.length - byteBuffer.position() >= 8);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
