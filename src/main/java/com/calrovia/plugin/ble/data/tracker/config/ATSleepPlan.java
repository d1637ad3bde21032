/*
 * Holds a sleep schedule under fixed type 53: bed time and wake-up time as HH:mm strings plus a
 * 16-bit sleep duration. The byte constructor reads two hour/minute byte pairs through formatTime
 * and then an unsigned short. encodeCmdBytes splits the strings back with the inherited
 * captureHour and captureMinute and writes an eight-byte record.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 睡眠目标设置
 */
public class ATSleepPlan extends ATConfigItem {
    private String bedTime;
    private String wakeupTime;
    private int sleepTime;

    public ATSleepPlan() {
    	this.type=53;
    }
    
    public ATSleepPlan(String bedTime, String wakeupTime, int sleepTime) {
        this.bedTime = bedTime;
        this.wakeupTime = wakeupTime;
        this.sleepTime = sleepTime;
        this.type=53;
    }

    public String getBedTime() {
        return bedTime;
    }

    public void setBedTime(String bedTime) {
        this.bedTime = bedTime;
    }

    public String getWakeupTime() {
        return wakeupTime;
    }

    public void setWakeupTime(String wakeupTime) {
        this.wakeupTime = wakeupTime;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public String toString() {
        return "ATSleepPlan{" +
                ", bedTime='" + bedTime + '\'' +
                ", wakeupTime='" + wakeupTime + '\'' +
                ", sleepTime=" + sleepTime +
                '}';
    }

    public ATSleepPlan(byte[] bytes) {
        // A null or empty payload returns before type is assigned, so type keeps its default and
        // every field stays null or 0.
        if (bytes == null || bytes.length <= 0) return;
        this.type = 53;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            this.bedTime = formatTime(buffer);
            this.wakeupTime = formatTime(buffer);
            // The duration is read unsigned, so 0xFF 0xFF gives 65535, not -1. A payload shorter
            // than six bytes throws inside the try, and fields already read keep their values.
            this.sleepTime = ByteUtils.toUnsigned(buffer.getShort());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        // The length byte 6 counts what follows the type and length bytes: four time bytes plus
        // the two-byte duration.
        buffer.put((byte) 0x06);
        buffer.put((byte) captureHour(bedTime));
        buffer.put((byte) captureMinute(bedTime));
        buffer.put((byte) captureHour(wakeupTime));
        buffer.put((byte) captureMinute(wakeupTime));
        // The duration is written big-endian with only its low 16 bits, so 510 becomes 0x01 0xFE
        // and 70000 would be sent as 4464.
        buffer.putShort((short) sleepTime);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Each call consumes two bytes, so the constructor's call order fixes bed time before wake-up
     * time. The bytes 0x07 0x05 become "07:05".
     */
    private String formatTime(ByteBuffer buffer) {
        int h = ByteUtils.toUnsigned(buffer.get());
        int m = ByteUtils.toUnsigned(buffer.get());
        return String.format("%02d:%02d", h, m);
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
