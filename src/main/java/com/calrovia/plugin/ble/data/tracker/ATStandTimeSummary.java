/*
 * Decodes a stand-time summary packet into fields that are exposed through getters and setters.
 * parse reads a command byte and a flag byte. Only when the flag is 0x01 does it read a length
 * byte and decode 8-byte records, each a UTC int and a 32-bit hour mask. formatStandTime turns
 * each mask into a list of hour indices for an ATStandTimeItem.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.tracker.config.ATStandTimeItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATStandTimeSummary extends ATDeviceData {
    private int flag;
    private int count;
    private List<ATStandTimeItem> items;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ATStandTimeItem> getItems() {
        return items;
    }

    public void setItems(List<ATStandTimeItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATStandTimeSummary{" +
                "flag=" + flag +
                ", count=" + count +
                ", items=" + items +
                '}';
    }

    public ATStandTimeSummary(byte[] srcData){
        super(srcData);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            flag = toUnsignedInt(buffer.get());
            if(flag == 0x01){
                // The byte is a length in bytes and each record is two 4-byte ints, so 24 gives 3
                // records; leftover bytes below 8 are dropped by the integer division.
                count = toUnsignedInt(buffer.get())/8;
                items = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    int utc = buffer.getInt();
                    // This local shadows the field, so the field keeps the packet flag and is not
                    // overwritten by each record's mask.
                    int flag = buffer.getInt();
                    ATStandTimeItem item = new ATStandTimeItem(utc,formatStandTime(flag));
                    items.add(item);

                }
            }
        } catch (Exception e) {
            // A packet shorter than its length byte claims throws a buffer underflow here; items
            // keeps the records added before it.
            e.printStackTrace();
        }
    }

    /**
     * Tests only bits 0 to 23 and adds each set bit's index in ascending order, e.g. 0x000005
     * gives [0, 2]; bits 24 to 31 are ignored.
     */
    private List<Integer> formatStandTime(int flag){
        List<Integer> data = new ArrayList<>();

        for (int index=0; index < 24; index++){
            if((flag & (1 << index)) == (1 << index)){
                data.add(index);
            }
        }
        return  data;
    }
}
