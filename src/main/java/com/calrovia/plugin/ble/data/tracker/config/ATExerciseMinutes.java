/*
 * Holds a target number of minutes, defaulting to 30, and converts it to and from a big-endian
 * four-byte value; encodeCmdBytes emits type, a length byte of 4 and the integer, six bytes in
 * all.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 运动提醒
 */
public class ATExerciseMinutes extends ATConfigItem {

    /**
     * 目标分钟数
     */
    private int targetMin = 30;

    public int getTargetMin() {
        return targetMin;
    }

    public void setTargetMin(int targetMin) {
        this.targetMin = targetMin;
    }

    public ATExerciseMinutes(int minute) {
        this.targetMin = minute;
        this.type = 44;
    }

    @Override
    public String toString() {
        return "ATExerciseMinutes{" +
                "targetMin=" + targetMin +
                '}';
    }

    /**
     * Null or empty data returns before type is set and keeps targetMin at 30; data of one to
     * three bytes makes getInt throw, which is caught and printed, also keeping 30.
     */
    public ATExerciseMinutes(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        this.type = 44;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            targetMin =buffer.getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        buffer.put((byte) 4);
        buffer.putInt(targetMin);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 1;
    }

}
