/*
 * Packs a sleep level and the light and deep sleep durations into the four-byte body of command
 * 31.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATCavoSleepTime extends ATCavoData {
    private int level;

    private int lightSleepTime;

    private int deepSleepTime;

    private long sleepTime;

    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLightSleepTime() {
        return lightSleepTime;
    }

    public void setLightSleepTime(int lightSleepTime) {
        this.lightSleepTime = lightSleepTime;
    }

    public int getDeepSleepTime() {
        return deepSleepTime;
    }

    public void setDeepSleepTime(int deepSleepTime) {
        this.deepSleepTime = deepSleepTime;
    }

    @Override
    public String toString() {
        return "ATCavoSleepTime{" +
                ", level=" + level +
                ", lightSleepTime=" + lightSleepTime +
                ", deepSleepTime=" + deepSleepTime +
                ", sleepTime=" + sleepTime +
                '}';
    }

    public ATCavoSleepTime() {
        cmd = 31;
    }

    // byte0: level bits 1-2; byte1: level bit 0, then deep sleep bits 4-10
    // byte2: deep sleep bits 0-3, then light sleep bits 7-10
    // byte3: light sleep bits 0-6, then a valid flag in bit 0
    @Override
    public byte[] toBytes() {
        // Level keeps 3 bits and each duration keeps 11 bits; higher bits are dropped. Example:
        // level 5, deep 100 and light 300 give the bytes 0x02, 0x86, 0x42, 0x59.
        int byte0 =  (level & 0x07) >> 1;
        int byte1 =  ((level & 0x01) << 7) | ((deepSleepTime & 0x7ff) >> 4 );
        int byte2 =  ((deepSleepTime & 0x000f) << 4) | (lightSleepTime & 0x07ff) >> 7;
        // The low bit flags valid data and is 0 only when the level and both durations are all
        // zero.
        int byte3 =  ((lightSleepTime & 0x007f) << 1) | ((deepSleepTime == 0
                && lightSleepTime == 0 && level == 0)? 0 : 1 );

        // The 20-byte buffer is trimmed to the 7 bytes written: command, length 0x00 0x04 and the
        // four packed bytes.
        ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) cmd);
        buf.putShort((short) 4);
        buf.put((byte) byte0);
        buf.put((byte) byte1);
        buf.put((byte) byte2);
        buf.put((byte) byte3);
        return Arrays.copyOf(buf.array(), buf.position());
    }
}
