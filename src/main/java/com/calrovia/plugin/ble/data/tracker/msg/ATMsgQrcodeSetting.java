/*
 * Encodes a command that sends one QR code, with its title and content, to a device slot chosen by
 * index. encodeCmdBytes builds a big-endian frame: command 0x90, two 0x01 bytes, option 0xC002,
 * the index byte, a one-byte title length and the title, then a two-byte content length and the
 * content. getMsgKey prefixes the superclass key with the option number, as "02-".
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** 推送二维码内容至设备 */
public class ATMsgQrcodeSetting extends LSDeviceSyncSetting {
    /**
     * Written as one byte, so only its low 8 bits are sent.
     */
    private int index;
    /** 二维码标题. */
    private String name = "";
    /** 二维码内容. */
    private String value;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ATQrcodeSetting{" +
                ", index=" + index +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // No frame is produced when the content is null or empty; null is returned instead.
        if(this.value == null || value.length() == 0) return null;
        byte [] titleBytes = ByteUtils.stringToBytes(name);
        byte [] dataBytes = ByteUtils.stringToBytes(value);
        int length = 0;
        if(titleBytes != null) {
            length += titleBytes.length;
        }
        if(dataBytes != null) {
            length += dataBytes.length;
        }
        // The fixed fields take 9 bytes (1+1+1+2+1+1+2), so 20 plus the string lengths always has
        // room. The result is trimmed to the bytes written. A 4-byte title and 10-byte content
        // give 23 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(20 + length).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) getCmd());
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x01);
        int optValue = 0xC000 | ATMsgOptions.PushQrCode.getValue();
        buffer.putShort((short) optValue);
        buffer.put((byte) index);
        buffer.put((byte) titleBytes.length);
        buffer.put(titleBytes);
        buffer.putShort((short) dataBytes.length);
        buffer.put(dataBytes);

        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        // Sets the inherited cmd field to 0x90 each time it is read, so encodeCmdBytes always
        // writes 0x90 whatever cmd held before.
        cmd = 0x90;
        return cmd;
    }

    @Override
    public String getMsgKey() {
        String superKey = super.getMsgKey();
        return String.format("%02d-%s", ATMsgOptions.PushQrCode.getValue(), superKey);
    }

}
