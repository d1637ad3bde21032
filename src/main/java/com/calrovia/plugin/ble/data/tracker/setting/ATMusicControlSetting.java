/*
 * Encodes a music-control on/off flag as a short sync command frame. encodeCmdBytes calls getCmd
 * for the 0xFB header, then writes an item count of one, item code 34, a length of one and the
 * flag byte.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATMusicControlSetting extends LSDeviceSyncSetting {

    //MusicControl,Enable/Disable
    private boolean enable;

    public ATMusicControlSetting(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ATMusicControlSetting{" +
                "enable=" + enable +
                ", cmd=" + cmd +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) getCmd());//Header
        byteBuffer.put((byte) 0x1);//VlanCount
        byteBuffer.put((byte) 34);//ItemCode
        byteBuffer.put((byte) 0x1);//Length
        byteBuffer.put((byte) (enable ? 0x1 : 0x0));
        // The 20-byte buffer is trimmed to the five bytes written, so an enabled setting encodes
        // as FB 01 22 01 01.
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }

    @Override
    public int getCmd() {
        // getCmd also stores 0xFB in the inherited cmd field, so toString shows it only once
        // getCmd or encodeCmdBytes has run.
        cmd = 0xFB;
        return cmd;
    }

}
