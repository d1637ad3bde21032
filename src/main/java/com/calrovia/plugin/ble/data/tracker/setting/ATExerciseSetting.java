/*
 * Builds the sync command that lists exercise types: a command byte, a type count, then one byte
 * per type. A null or empty list yields null.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.ATExerciseType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class ATExerciseSetting extends LSDeviceSyncSetting {

    private List<ATExerciseType> types;

    public List<ATExerciseType> getTypes() {
        return types;
    }

    public void setTypes(List<ATExerciseType> types) {
        this.types = types;
    }

    @Override
    public String toString() {
        return "ATExerciseSetting{" +
                "types=" + types +
                ", cmd=" + cmd +
                ", deviceModel='" + deviceModel + '\'' +
                '}';
    }

    public ATExerciseSetting(List<ATExerciseType> types) {
        this.types = types;
    }

    @Override
    public byte[] encodeCmdBytes() {
        if (types == null || types.size() == 0) {
            return null;
        }

        // The capacity is exactly the command byte plus the count plus one byte per type, so three
        // types fill a 5-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(types.size() + 2).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) getCmd());
        buffer.put((byte) types.size());
        for (ATExerciseType type : types) {
            buffer.put((byte) type.getValue());
        }

        // Copying up to position trims the backing array to the bytes written, which here is the
        // whole buffer.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        cmd = 0x6C;
        return cmd;
    }
}
