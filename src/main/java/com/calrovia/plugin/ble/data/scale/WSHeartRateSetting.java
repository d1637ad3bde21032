/*
 * Encodes the heart-rate switch as a one-byte payload in a SettingMsg for PushHeartRateSwitch,
 * which is the same command getCmd returns.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WSHeartRateSetting extends LSDeviceSyncSetting {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ScaleHeartRateSetting{" +
                "enable=" + enable +
                ", cmd=" + cmd +
                '}';
    }

    public WSHeartRateSetting(boolean enable) {
        this.enable = enable;
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        // True is sent as 1 and false as 0. Arrays.copyOf below cuts the 20-byte buffer down to
        // this single byte, so the content is exactly one byte long.
        buffer.put((byte) (enable ? 1 : 0));

        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        return new SettingMsg(LSScaleCmd.PushHeartRateSwitch, content).encode(null);
    }

    @Override
    public int getCmd() {
        return LSScaleCmd.PushHeartRateSwitch.getValue();
    }
}
