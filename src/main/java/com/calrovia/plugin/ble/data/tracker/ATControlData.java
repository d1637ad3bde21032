/*
 * Decodes a control request from the device: after the command byte comes one value whose top bit
 * marks a volume level, and otherwise the value names an ATControlCmd.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATControlData extends ATDeviceData {

    private ATControlCmd controlCmd;

    private int volume;


    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public ATControlCmd getControlCmd() {
        return controlCmd;
    }

    public void setControlCmd(ATControlCmd controlCmd) {
        this.controlCmd = controlCmd;
    }

    @Override
    public String toString() {
        return "ATControlData{" +
                "，controlCmd=" + controlCmd +
                ", volume=" + volume +
                '}';
    }

    public ATControlData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0)
            return;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            int value = toUnsignedInt(buffer.get());

            // With the top bit set the value is a volume: 0x85 gives Volume with level 5, so
            // levels run from 0 to 127. Otherwise volume is reset to 0 and the whole value, such
            // as 0x03, is looked up as a command.
            if ((value & 0x80) == 0x80) {
                volume = value & 0x7f;
                controlCmd = ATControlCmd.Volume;
            } else {
                volume = 0;
                controlCmd = ATControlCmd.getControlCmd(value);
            }


        } catch (Exception exception) {

            // A one-byte packet fails on the second get(). cmd is already set at that point, while
            // controlCmd and volume keep their earlier values.
            exception.printStackTrace();
        }

    }
}
