/*
 * Encodes a dial removal request from a slot index and a hex id string as command byte 0xF9, index
 * byte, id length byte, the id bytes and a closing 0xFF.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 手表表盘删除
 */
public class ATDialRemoveSetting extends LSDeviceSyncSetting {
    private  int index;
    private String id;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ATDialRemoveSetting{" +
                "index=" + index +
                ", id='" + id + '\'' +
                ", cmd=" + cmd +
                ", deviceModel='" + deviceModel + '\'' +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Without an id nothing is encoded and null is returned, even if index is set.
        if (id == null)
            return null;

        byte[] idBytes = ByteUtils.hexToBytes(id);

        try {
            // Capacity leaves 20 spare bytes beyond the id, and only the written prefix is copied
            // out, so an id that decodes to 4 bytes yields an 8-byte frame.
            ByteBuffer buffer = ByteBuffer.allocate(20 + idBytes.length).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte)getCmd());
            // Only the low 8 bits of index and of the id length are sent, so index 300 goes out as
            // 44.
            buffer.put((byte)index);
            buffer.put((byte)idBytes.length);
            buffer.put(idBytes);
            buffer.put((byte)0xff);
            return Arrays.copyOf(buffer.array(), buffer.position());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCmd() {
        cmd = 0xF9;
        return 0xF9;
    }
}
