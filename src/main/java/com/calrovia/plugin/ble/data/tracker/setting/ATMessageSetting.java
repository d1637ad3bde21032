/*
 * Collects notification message items into one command frame. encodeCmdBytes asks each item for
 * its own encoding and keeps the two bytes at offset 2. It then wraps those bytes in a header:
 * command 251, 0x01, 0x21, then the payload length.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.config.ATMessageItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class ATMessageSetting extends LSDeviceSyncSetting {

    public List<ATMessageItem> getItems() {
        return items;
    }

    public void setItems(List<ATMessageItem> items) {
        this.items = items;
    }

    private List<ATMessageItem> items;

    public ATMessageSetting(List<ATMessageItem> items){
        this.items = items;
    }

    public ATMessageSetting(){

    }

    @Override
    public String toString() {
        return "ATMessageSetting{" +
                "items=" + items +
                '}';
    }

    @Override
    public int getCmd() {
        // Besides returning 251, this also stores it in the inherited cmd field.
        this.cmd = 251;
        return cmd;
    }

    /**
     * Message item : MessageItem[]
     *
     * */
    @Override
    public byte[] encodeCmdBytes() {

        if(items != null && items.size()>0){
            // Two bytes are reserved per item, but items whose encoding is null or empty add
            // nothing, so the later copy trims unused space.
            ByteBuffer subBuffer = ByteBuffer.allocate(items.size() * 2).order(ByteOrder.BIG_ENDIAN);

            for (ATMessageItem item: items) {
                byte[] bytes = item.encodeCmdBytes();
                if(bytes != null && bytes.length>0){
                    byte[] subData = new byte[2];

                    // Each non-empty item encoding must hold at least four bytes, or arraycopy
                    // throws.
                    System.arraycopy(bytes,2,subData,0,2);
                    subBuffer.put(subData);
                }
            }

            byte[] messageItem = Arrays.copyOf(subBuffer.array(), subBuffer.position());

            // Three items give six payload bytes and a ten-byte frame: FB 01 21 06 followed by
            // those six bytes.
            ByteBuffer buffer=ByteBuffer.allocate(messageItem.length + 4).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) this.getCmd());
            buffer.put((byte) 0x01);
            buffer.put((byte) 0x21);
            //length
            buffer.put((byte) messageItem.length);
            //params config bytes
            buffer.put(messageItem);

            return Arrays.copyOf(buffer.array(), buffer.position());
        }else{
            // A null or empty item list produces null instead of a frame.
            return null;
        }
    }
}
