/*
 * Holds an integer hour target and converts it to and from a big-endian form; encodeCmdBytes
 * writes type, a length byte of 4 and the four-byte integer, six bytes in all.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 久坐提醒
 */
public class ATActiveHours extends ATConfigItem {

    /**
     * 目标小时数
     */
    private int targetHour;

    public int getTargetHour() {
        return targetHour;
    }

    public void setTargetHour(int targetHour) {
        this.targetHour = targetHour;
    }

    public ATActiveHours(int targetHour) {
        this.targetHour = targetHour;
        this.type = 45;
    }

    /**
     * Null or empty data returns before type is set; data under four bytes makes getInt throw,
     * which is caught and printed, leaving targetHour at 0.
     */
    public ATActiveHours(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        this.type = 45;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            targetHour = buffer.getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int countOfItem() {
        return 1;
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        buffer.put((byte) 4);
        buffer.putInt(targetHour);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        return 0;
    }
}
