/*
 * Represents a sleep reminder under the SleepRemind tag's type: an enable flag, a trigger time as
 * an HH:mm string and a list of weekdays. The byte constructor reads four bytes (flag, hour,
 * minute, day mask). encodeCmdBytes writes type, length 4 and then the same four bytes, folding
 * the day list back into one bitmask.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.data.tracker.setting.ATWeekDay;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * 睡眠提醒开关
 */
public class ATSleepRemind extends ATConfigItem {
    // on or off
    private boolean enable;
    // format:HH:mm
    private String time;

    private List<ATWeekDay> days;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<ATWeekDay> getDays() {
        return days;
    }

    public void setDays(List<ATWeekDay> days) {
        this.days = days;
    }

    @Override
    public String toString() {
        return "ATSleepRemind{" +
                ", enable=" + enable +
                ", time='" + time + '\'' +
                ", days=" + days +
                '}';
    }

    public ATSleepRemind(boolean enable, String time, List<ATWeekDay> days) {
        this.type = ATSettingTag.SleepRemind.getValue();
        this.enable = enable;
        this.time = time;
        this.days = days;
    }

    public ATSleepRemind(byte[] bytes) {
        // A null or empty payload returns before type is assigned, leaving type at its default and
        // time and days null.
        if (bytes == null || bytes.length <= 0) return;
        this.type = ATSettingTag.SleepRemind.getValue();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            // Only a flag byte of exactly 1 enables the reminder, and any other value gives false.
            this.enable = ByteUtils.toUnsigned(buffer.get()) == 1;
            int h = ByteUtils.toUnsigned(buffer.get());
            int m = ByteUtils.toUnsigned(buffer.get());
            this.time = String.format("%02d:%02d", h, m);
            // The fourth byte is a weekday bitmask that ATWeekDay.toWeekDay expands into a list.
            this.days = ATWeekDay.toWeekDay(ByteUtils.toUnsigned(buffer.get()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        // The length 4 counts the enable byte, hour, minute and weekday mask.
        buffer.put((byte) 0x04);
        buffer.put((byte) (enable ? 1 : 0));
        buffer.put((byte) captureHour(time));
        buffer.put((byte) captureMinute(time));
        // Each day's value is OR-ed in, so list order does not matter and duplicate days leave the
        // mask unchanged. days must be non-null, an empty list gives mask 0, and the byte cast
        // keeps only the low 8 bits.
        int w = 0;
        for (ATWeekDay d : days) {
            w |= d.getValue();
        }
        buffer.put((byte) w);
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
