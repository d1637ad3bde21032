/*
 * Encodes a flash region as a 9-byte frame: one type byte, then the big-endian start and end
 * addresses. It holds an ATFlashData given directly or built from raw bytes, and the frame carries
 * no command byte.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.ATFlashData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATFlashSetting extends LSDeviceSyncSetting {

    private ATFlashData flash;

    public ATFlashData getFlash() {
        return flash;
    }

    public void setFlash(ATFlashData flash) {
        this.flash = flash;
    }

    @Override
    public String toString() {
        return "ATFlashSetting{" +
                "flash=" + flash +
                '}';
    }

    public ATFlashSetting(ATFlashData flash) {
        this.flash = flash;
    }

    public ATFlashSetting(byte[] nextCodeBytes) {
        this.flash = new ATFlashData(nextCodeBytes);
    }

    @Override
    public byte[] encodeCmdBytes() {
        if (flash == null) {
            return null;
        }

        // A zero or negative address makes the setting unencodable, so it returns null.
        if (flash.getStartAddress() <= 0 || flash.getEndAddress() <= 0) {
            return null;
        }

        // For type 1, start 0x100 and end 0x200, the frame is 01 00000100 00000200.
        ByteBuffer buffer = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) flash.getType());
        buffer.putInt(flash.getStartAddress());
        buffer.putInt(flash.getEndAddress());

        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        return 0;
    }
}
