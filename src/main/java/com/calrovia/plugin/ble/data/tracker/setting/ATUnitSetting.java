package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class ATUnitSetting extends LSDeviceSyncSetting {

    private List<ATConfigItem> items;

    public List<ATConfigItem> getItems() {
        return items;
    }

    public void setItems(List<ATConfigItem> items) {
        this.items = items;
    }

    public ATUnitSetting(List<ATConfigItem> items){
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATUnitSetting{" +
                "items=" + items +
                '}';
    }

    /**
     * The frame is the command byte, an item count byte, then each item's bytes in list order. It
     * returns null for a null or empty list.
     */
    @Override
    public byte[] encodeCmdBytes() {
        byte[] bytes = null;
        if(this.items!=null && this.items.size()>0){

            int itemByteArgsCount = 0;
            for(ATConfigItem item: this.items){

                byte[]  itemBytes = item.encodeCmdBytes();
                if(itemBytes!=null && itemBytes.length>0){

                    // Items that encode to null or to no bytes add nothing to the buffer size.
                    // However, the second loop still puts their bytes, so every item must encode
                    // to a non-null array.
                    itemByteArgsCount+= itemBytes.length;
                }
            }

            // The 2 extra bytes hold the command and the count. For example, two 3-byte items give
            // 8 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(itemByteArgsCount + 2).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte)getCmd());
            // The count is cast to a byte, so more than 255 items wrap around.
            buffer.put((byte) this.items.size());
            for(ATConfigItem item: this.items){

                // Each item is encoded a second time here, so its output must match what the first
                // loop measured or the buffer overflows.
                buffer.put(item.encodeCmdBytes());
            }
            bytes = Arrays.copyOf(buffer.array(), buffer.position());
        }
        return bytes;
    }

    @Override
    public int getCmd() {
        cmd = 251;
        return cmd;
    }


}
