/*
 * Decodes a statistical-data packet into a list of ATStatisticalItem. parse reads a command byte,
 * a type byte and a length byte from the srcData field. For type 0x01 it reads records of a UTC
 * int and an unsigned 16-bit sedentary time. Any other type is only reported on standard error,
 * which leaves items null.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATStatisticalData extends ATDeviceData {

    private int type;
    private int len;
    private List<ATStatisticalItem> items;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public List<ATStatisticalItem> getItems() {
        return items;
    }

    public void setItems(List<ATStatisticalItem> items) {
        this.items = items;
    }

    public ATStatisticalData(byte[] srcData){
        super(srcData);
    }

    @Override
    public void parse(byte[] data) {
        // Reads the srcData field, not the data argument passed to parse.
        if (srcData == null || srcData.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            type = toUnsignedInt(buffer.get());
            len = toUnsignedInt(buffer.get());

            if(this.type == 0x01){
                this.items = new ArrayList<>();

                // len does not bound this loop; the bytes left in srcData decide how many records
                // are read, and at least one record is read even when only the header is present.
                do{
                    ATStatisticalItem item = new ATStatisticalItem();
                    item.setUtc(buffer.getInt());
                    int data32 = buffer.getShort();
                    // getShort sign-extends, so the value is cast back to short to keep the raw 16
                    // bits before the unsigned conversion; 0xFFFF first reads as -1.
                    item.setSedentaryTime(toUnsignedInt((short)data32));
                    items.add(item);
                }while ((srcData.length - buffer.position())>=5);

            } else {
                System.err.println("undefined type of statistical data:"+type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ATStatisticalData [type=" + type + ", len=" + len + ", items=" + items + "]";
    }




}
