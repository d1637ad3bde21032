/*
 * Holds a heart-rate value that round-trips through a one-byte record: the byte[] constructor
 * reads the first payload byte as unsigned, and encodeCmdBytes writes type, a length of 1 and the
 * value's low byte, so 180 goes out as 0xB4 and reads back as 180.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATCustomHeartRate extends ATConfigItem {
    private int heartRate;

    public ATCustomHeartRate(int rate){
       this.heartRate = rate;
       this.type = 47;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    @Override
    public String toString() {
        return "ATHeartRateSaveSetting{" +
                "targetHeartRate=" + heartRate +
                '}';
    }

    public ATCustomHeartRate(byte[] payload) {
        // Null or empty payload returns before type is set, leaving heartRate at 0.
        if (payload == null || payload.length <= 0) {
            return;
        }
        this.type = 47;
        try{
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            heartRate= ByteUtils.toUnsignedInt(buffer.get());
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The 20-byte buffer is cut to its position, giving a three-byte array.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        buffer.put((byte) 1);
        buffer.put((byte) heartRate);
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
