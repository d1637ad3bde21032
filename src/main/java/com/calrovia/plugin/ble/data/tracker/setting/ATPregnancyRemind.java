/*
 * Converts a period reminder between object fields and a config item byte record. The no-argument
 * constructor and encodeCmdBytes produce a six-byte record: type, length 4, enable flag, advance
 * days, hour and minute. The byte-array constructor reads the four value bytes in that same order
 * and rebuilds time as an HH:mm string.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATPregnancyRemind extends ATConfigItem {
    /**
     * 经期提醒的开关	1
     */
    private boolean enable;

    /**
     * 生理期提前时间天数
     */
    private int advanceDays;

    /**
     * 时间 HH:mm
     */
    private String time;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getAdvanceDays() {
        return advanceDays;
    }

    public void setAdvanceDays(int advanceDays) {
        this.advanceDays = advanceDays;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "ATPregnancyRemind{" +
                "enable=" + enable +
                ", advanceDays=" + advanceDays +
                ", time='" + time + '\'' +
                '}';
    }

    public ATPregnancyRemind() {
        // The type byte is the first byte that encodeCmdBytes writes.
        this.type = 42;
    }

    @Override
    public int countOfItem() {
        return 1;
    }

    @Override
    public byte[] encodeCmdBytes() {
        //共享参数	Enable	提前 天数	小时	分钟
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 * 1 + 2 + 4).order(ByteOrder.BIG_ENDIAN);
        // The buffer holds seven bytes but only six are written, and the copy at the end drops the
        // spare byte.
        byteBuffer.put((byte) type);
        byteBuffer.put((byte) 0x04);
        byteBuffer.put((byte) (enable ? 0x1 : 0x0));
        // Only the low eight bits survive, and decoding reads the byte unsigned, so values 0 to
        // 255 round-trip.
        byteBuffer.put((byte) advanceDays);
        byteBuffer.put((byte) (captureHour(time)));
        byteBuffer.put((byte) (captureMinute(time)));
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());

    }

    @Override
    public int getCmd() {
        return 0;
    }

    public ATPregnancyRemind(byte[] valueBytes) {
        // type comes from the Period2Reminder tag here, not from the literal 42 that the
        // no-argument constructor sets.
        this.type = ATSettingTag.Period2Reminder.getValue();
        try {
            // valueBytes holds only the four value bytes, with no type or length prefix. If fewer
            // than four are present, the underflow is caught and the fields not yet read keep
            // their defaults, with time left null.
            ByteBuffer byteBuffer = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN);
            //0、关闭 1、唤醒
            enable = ByteUtils.unsigned(byteBuffer.get()) == 1;
            advanceDays = ByteUtils.unsigned(byteBuffer.get());
            int hour = ByteUtils.unsigned(byteBuffer.get());
            int minute = ByteUtils.unsigned(byteBuffer.get());
            // For example, bytes 01 03 08 05 give enable true, advanceDays 3 and time "08:05".
            time = String.format("%02d:%02d", hour, minute);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
