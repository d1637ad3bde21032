/*
 * Pushes a clock value to the scale as a SettingMsg for PushScaleTime. Its five-byte payload is a
 * constant leading byte followed by utc as a big-endian int, and getCmd names the same command.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WSTimeSetting extends LSDeviceSyncSetting {
    private int utc;
    private int timeZone;

    public int getUtc() {
        return utc;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String toString() {
        return "ScaleTimeSetting{" +
                "utc=" + utc +
                ", timeZone=" + timeZone +
                ", cmd=" + cmd +
                '}';
    }

    public WSTimeSetting(int utc, int timeZone) {
        this.utc = utc;
        this.timeZone = timeZone;
    }

    public WSTimeSetting() {
        // Integer division drops the milliseconds, so this is the current time in whole seconds
        // since the Unix epoch. It is captured once at construction, not at encode time.
        this.utc = (int) (System.currentTimeMillis() / 1000);
        this.timeZone = 0;
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) 1);
        // Written as four bytes, high byte first.
        buffer.putInt(utc);

        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        return new SettingMsg(LSScaleCmd.PushScaleTime, content).encode(null);
    }

    @Override
    public int getCmd() {
        return LSScaleCmd.PushScaleTime.getValue();
    }
}
