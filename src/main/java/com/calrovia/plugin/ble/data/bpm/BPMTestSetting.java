/*
 * Builds a raw test command from a BPMTestType and an optional hex key. Unlike BPMConfigSetting,
 * the bytes are returned without a SettingMsg wrapper.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BPMTestSetting extends LSDeviceSyncSetting {
    /**
     * 测试指令
     */
    private BPMTestType type;

    /**
     * 测试数据
     */
    private String key;

    public BPMTestType getType() {
        return type;
    }

    public void setType(BPMTestType type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * type must be set before encodeCmdBytes or getCmd is called, since both call type.getType().
     */
    public BPMTestSetting(BPMTestType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "BPMConfigSetting{" +
                "type=" + type +
                ", key='" + key + '\'' +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Without a key the payload carries six zero bytes, giving 8 bytes in all; a 12-digit hex
        // key also gives 8. The 20-byte buffer holds at most 18 key bytes, and a longer key makes
        // put throw BufferOverflowException.
        byte[] keyByte= new byte[6];
        if(key!=null && key.length()>0){
            keyByte= ByteUtils.hexToBytes(key);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) type.getType());
        byteBuffer.put((byte) 8);
        byteBuffer.put(keyByte);
        byte[] bb = byteBuffer.array();
        bb = Arrays.copyOf(bb, byteBuffer.position());

        return bb;
    }

    @Override
    public int getCmd() {
       cmd= type.getType();
       return cmd;
    }
}
