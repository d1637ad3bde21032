/*
 * Sends the weight unit code as a one-byte payload in a SettingMsg for PushUnit, matching getCmd.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WSUnitSetting extends LSDeviceSyncSetting {
    private int unit;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "ScaleUnitSetting{" +
                "unit=" + unit +
                ", cmd=" + cmd +
                '}';
    }

    public WSUnitSetting(int unit) {
        this.unit = unit;
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        // Only the low eight bits of unit survive the cast, so values above 255 wrap. The 20-byte
        // buffer is trimmed to this one byte below.
        buffer.put((byte) unit);

        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        return new SettingMsg(LSScaleCmd.PushUnit, content).encode(null);
    }

    @Override
    public int getCmd() {
        return LSScaleCmd.PushUnit.getValue();
    }
}
