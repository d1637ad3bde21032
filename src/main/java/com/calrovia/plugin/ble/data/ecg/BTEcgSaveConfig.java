/*
 * Holds the ECG save-mode settings and converts them to and from the device payload: one mode
 * byte, one record-time byte and 13 bytes of time text. toBytes sets startTime to the current
 * epoch milliseconds when it is zero and writes it as decimal digits. The byte[] constructor reads
 * the same layout back into mode, recordTime and the time string, leaving startTime untouched.
 */
package com.calrovia.plugin.ble.data.ecg;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 心电数据保存模式配置
 */

public class BTEcgSaveConfig {

    /** 心电监测模式 */
    private EcgMode mode;

    /** 记录时长 */
    private int recordTime;

    /** 监测开始时间 */
    private long startTime;

    /** 设备时区时间 */
    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public EcgMode getMode() {
        return mode;
    }

    public void setMode(EcgMode mode) {
        this.mode = mode;
    }

    public int getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(int recordTime) {
        this.recordTime = recordTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "BTEcgSaveConfig{" +
                ", mode=" + mode +
                ", recordTime=" + recordTime +
                ", startTime='" + startTime + '\'' +
                ", time='" + time + '\'' +
                '}';
    }

    public BTEcgSaveConfig() {
        this.mode = EcgMode.Normal;
    }

    public BTEcgSaveConfig(byte[] srcBytes) {

        // Requires at least 15 bytes, which is exactly the 1 + 1 + 13 layout; shorter input leaves
        // every field at its default, with mode null.
        if (srcBytes == null || srcBytes.length < 3 * 5) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(srcBytes).order(ByteOrder.LITTLE_ENDIAN);

        mode = EcgMode.getMode((ByteUtils.toUnsignedInt(buffer.get())));
        // The record time is one unsigned byte, so it ranges from 0 to 255.
        recordTime = ByteUtils.toUnsignedInt(buffer.get());

        byte[] timeArray = new byte[13];
        buffer.get(timeArray, 0, timeArray.length);
        time = ByteUtils.utf8BytesToString(timeArray);
    }

    public byte[] toBytes() {
        // Zero means unset; the generated time is stored in the field, so repeated calls send the
        // same value.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // mode must be non-null; the no-argument constructor sets it to Normal, but the byte[]
        // constructor leaves it null for short input.
        buffer.put((byte) mode.getValue());
        buffer.put((byte) recordTime);
        byte[] timeArray = new byte[13];
        byte[] temp = String.format("%d", startTime).getBytes();
        // A 13-digit millisecond time fills the field exactly; shorter values are zero-padded and
        // longer ones are cut to 13 bytes.
        System.arraycopy(temp, 0, timeArray, 0, (temp.length > timeArray.length ? timeArray.length : temp.length));

        buffer.put(timeArray, 0, timeArray.length);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
