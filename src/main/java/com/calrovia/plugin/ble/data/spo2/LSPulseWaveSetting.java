/*
 * Builds the device command that switches the pulse-wave push on or off. The constructor fixes cmd
 * to the PushPulseWaveState code. encodeCmdBytes turns the enable flag into a one-byte payload,
 * which SettingMsg wraps with the same command and encodes.
 */
package com.calrovia.plugin.ble.data.spo2;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 血氧脉率波开关
 */
public class LSPulseWaveSetting extends LSDeviceSyncSetting {
    /**
     * 功能开关  true:开启   / false : 关闭
     */
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "LSPulseWaveSetting{" +
                ", enable=" + enable +
                '}';
    }

    public LSPulseWaveSetting(boolean enable) {
        this.enable = enable;
        this.cmd = LSScaleCmd.PushPulseWaveState.getValue();
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN);
        // The payload is 0x01 for on and 0x00 for off, and copyOf up to the position keeps exactly
        // that one byte.
        buffer.put((byte) (enable ? 0x01 : 0));

        byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());

        return new SettingMsg(LSScaleCmd.PushPulseWaveState, cmdBytes).encode(null);
    }

    @Override
    public int getCmd() {
        return cmd;
    }
}
