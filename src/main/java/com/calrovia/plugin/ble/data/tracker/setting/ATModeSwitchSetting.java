/*
 * Wraps a device mode as a raw setting with no command byte or header. The payload is just the
 * mode value converted by ByteUtils.toBytes, and encoding yields null when the mode is null or
 * Undefined.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ATModeSwitchSetting extends LSDeviceSyncSetting {

    private ATDeviceMode  mode;

    public ATDeviceMode getMode() {
        return mode;
    }

    public void setMode(ATDeviceMode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "ATModeSwitchSetting{" +
                ",mode="+this.mode +
                '}';
    }

    public ATModeSwitchSetting(ATDeviceMode mode){
        this.mode = mode;
    }

    @Override
    public int getCmd() {
        // Reports 0 and also stores it in the inherited cmd field.
        this.cmd = 0;
        return this.cmd;
    }

    @Override
    public byte[] encodeCmdBytes() {
        if( this.mode == null || this.mode == ATDeviceMode.Undefined)
             return null;
        byte[] bytes = ByteUtils.toBytes(this.mode.getValue());
        // The buffer is sized exactly to the converted bytes, so the returned copy holds the same
        // bytes.
        ByteBuffer buffer=ByteBuffer.allocate( bytes.length);
        buffer.put(bytes);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
