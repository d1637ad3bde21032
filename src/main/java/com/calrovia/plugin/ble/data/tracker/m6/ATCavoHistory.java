package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATCavoHistory extends IDeviceData {

    private List<ATCavoHistoryItem> items;

    public List<ATCavoHistoryItem> getItems() {
        return items;
    }

    public void setItems(List<ATCavoHistoryItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATCavoHistory{" +
                ", items=" + items +
                '}';
    }

    public ATCavoHistory() {
    }

    public ATCavoHistory(byte[] payload) {
        srcData = payload;
        items = new ArrayList<>();
        // Each record is 3 bytes: an unsigned index byte then an unsigned big-endian 16-bit size.
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        // The loop checks for remaining bytes first, so an empty payload yields no records;
        // a length not a multiple of 3 still underflows on the last record.
        while (buffer.position() < payload.length) {
            int index = toUnsignedInt(buffer.get());
            int size = toUnsignedInt(buffer.getShort());
            ATCavoHistoryItem item = new ATCavoHistoryItem(index, size);
            System.err.println("item >>" + item.toString());
            items.add(item);
        }
    }
}
