/*
 * Holds a heart-rate detection setting of one duration byte and five level bytes, which can be
 * decoded from a device payload or built in code and encoded back. Both directions use the same
 * field order: duration, then level0 through level4, with each value in one unsigned byte. The
 * encoded form puts a tag byte and a length byte in front of those six bytes.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATHeartRateDetection extends ATConfigItem {

    private int duration;
    private int level0;
    private int level1;
    private int level2;
    private int level3;
    private int level4;

    @Override
    public String toString() {
        return "ATHeartRateDetection{" +
                ", type=" + type +
                ", model='" + model + '\'' +
                ", duration=" + duration +
                ", level0=" + level0 +
                ", level1=" + level1 +
                ", level2=" + level2 +
                ", level3=" + level3 +
                ", level4=" + level4 +
                '}';
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getLevel0() {
        return level0;
    }

    public void setLevel0(int level0) {
        this.level0 = level0;
    }

    public int getLevel1() {
        return level1;
    }

    public void setLevel1(int level1) {
        this.level1 = level1;
    }

    public int getLevel2() {
        return level2;
    }

    public void setLevel2(int level2) {
        this.level2 = level2;
    }

    public int getLevel3() {
        return level3;
    }

    public void setLevel3(int level3) {
        this.level3 = level3;
    }

    public int getLevel4() {
        return level4;
    }

    public void setLevel4(int level4) {
        this.level4 = level4;
    }

    /**
     * Builds a setting to send: only the duration is given, and the five levels stay 0 until their
     * setters are called before encodeCmdBytes.
     */
    public ATHeartRateDetection(int duration) {
        type = ATSettingTag.HeartRateDetection.getValue();
        this.duration = duration;
    }

    public ATHeartRateDetection(byte[] bytes) {
        // A null or empty payload returns before type is assigned here, so every field keeps its
        // default.
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        type = ATSettingTag.HeartRateDetection.getValue();
        // A payload shorter than six bytes throws BufferUnderflowException on the first missing
        // byte, and the catch swallows it. Fields read before that point keep their values and the
        // rest stay 0; for example, three bytes set duration, level0 and level1.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

            // toUnsigned maps each signed byte to 0..255, so a raw 0xC8 becomes 200 rather than
            // -56.
            duration = ByteUtils.toUnsigned(buffer.get());
            level0 = ByteUtils.toUnsigned(buffer.get());
            level1 = ByteUtils.toUnsigned(buffer.get());
            level2 = ByteUtils.toUnsigned(buffer.get());
            level3 = ByteUtils.toUnsigned(buffer.get());
            level4 = ByteUtils.toUnsigned(buffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encodeCmdBytes() {

        // The 20-byte buffer is only scratch space; copyOf trims the result to the eight bytes
        // actually written.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        // Length byte: counts the six payload bytes that follow, not the tag byte or itself.
        buffer.put((byte) 6);
        // The (byte) casts keep only the low 8 bits, so values above 255 wrap; for example, 300 is
        // sent as 44.
        buffer.put((byte) duration);
        buffer.put((byte) level0);
        buffer.put((byte) level1);
        buffer.put((byte) level2);
        buffer.put((byte) level3);
        buffer.put((byte) level4);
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
