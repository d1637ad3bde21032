/*
 * Builds the mood reminder command: command 178 with subtype 0x01, the same command number
 * ATMoodNameSetting uses. After the subtype come the enable flag, a length byte of 7 and a
 * seven-byte body. The body holds start hour and minute, end hour and minute, a two-byte interval
 * and the vibration time. Hours and minutes are split out of the hh:mm strings by CommandEncoder.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATMoodRemindSetting extends LSDeviceSyncSetting {

    private final int FIXED_LENGTH=7;

    private final int type = 0x01;//BLE_MOOD_TYPE_REMIND = 0x01;   心情提醒

    private boolean enable;
    //时间 精确到分钟,格式：hh:mm
    private String startTime;
    //时间 精确到分钟,格式：hh:mm
    private String endTime;
    //震动时间
    private int vibrationTime;
    //时间间隔
    private int interval;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getVibrationTime() {
        return vibrationTime;
    }

    public void setVibrationTime(int vibrationTime) {
        this.vibrationTime = vibrationTime;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        return "ATMoodSetting{" +
                "enable=" + enable +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", vibrationTime=" + vibrationTime +
                ", interval=" + interval +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Eleven bytes: four header bytes (command, subtype, enable, length) plus the seven body
        // bytes, so the buffer is filled exactly.
        ByteBuffer buffer=ByteBuffer.allocate(FIXED_LENGTH+4).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) this.getCmd());
        buffer.put((byte)type);
        buffer.put( (byte) (enable?0x01:0x00));
        //发送数据长度
        buffer.put(  (byte)(FIXED_LENGTH));
        //发送小时数
        buffer.put((byte) CommandEncoder.hourOf(this.startTime));
        //发送分钟
        buffer.put((byte) CommandEncoder.minuteOf(this.startTime));

        // The end time is split the same way as the start time and follows it directly.
        buffer.put((byte) CommandEncoder.hourOf(this.endTime));
        buffer.put((byte) CommandEncoder.minuteOf(this.endTime));
        // The interval is sent as a big-endian 16-bit value, so 90 becomes 00 5A, and only its low
        // 16 bits are kept.
        buffer.putShort((short)this.interval);
        // Vibration time takes one byte, so only its low eight bits are sent.
        buffer.put((byte) this.vibrationTime);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public int getCmd() {
        // The name setting returns the same command number, so the subtype byte after it is the
        // only thing that separates the two commands.
        this.cmd = 178;
        return cmd;
    }
}
