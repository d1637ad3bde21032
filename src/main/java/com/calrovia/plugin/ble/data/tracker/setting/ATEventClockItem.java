/*
 * Holds one event clock (time in seconds, slot index, repeat days, state) and packs it into the
 * 5-byte record that ATEventClockSetting writes once per clock. encodeCmdBytes returns that record
 * alone; toCavoProtoBytes does not read the state field.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;

import java.util.Calendar;
import java.util.List;

/**
 * One alarm/event clock. Its 5-byte record is the inverse of ATCavoSettingProfile.parseClockItem:
 * year-2000 (6 bits), month (4), day (5), hour (5), minute (6), index (3), three zero bits, then a
 * zero bit and the 7-bit weekday mask. The time is read in ATDataProfile.timeDateFormat's zone.
 */
public class ATEventClockItem extends ATConfigItem {

    /**
     * Seconds since the epoch; toCavoProtoBytes multiplies by 1000 for Calendar.
     */
    private long clockTime;
    /**
     * Only the low 3 bits are written, so the encoded slot range is 0 to 7.
     */
    private int index;
    /**
     * Turned into a day mask by CommandEncoder.encodeRepeatDay, of which only the low 7 bits are
     * kept.
     */
    private List<ATWeekDay> repeatDay;
    private ATEventClockState state;

    public long getClockTime() {
        return clockTime;
    }

    public void setClockTime(long clockTime) {
        this.clockTime = clockTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<ATWeekDay> getRepeatDay() {
        return repeatDay;
    }

    public void setRepeatDay(List<ATWeekDay> repeatDay) {
        this.repeatDay = repeatDay;
    }

    public ATEventClockState getState() {
        return state;
    }

    public void setState(ATEventClockState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ATEventClockItem{" +
                "clockTime=" + clockTime +
                ", index=" + index +
                ", repeatDay=" + repeatDay +
                ", state=" + state +
                '}';
    }

    public byte[] toCavoProtoBytes() {
        Calendar calendar = Calendar.getInstance(ATDataProfile.timeDateFormat.getTimeZone());
        calendar.setTimeInMillis(clockTime * 1000);
        // The offset must fit 6 bits, so 2000 to 2063 encode as written; 2025 gives 25.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH starts at 0, so adding 1 gives 1 to 12, which fits the 4-bit field.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        byte[] bytes = new byte[5];
        // Worked example, 2025-10-05 14:30: year 25 shifted left by 2 is 100, plus month 10's top
        // two bits (2), gives 0x66.
        bytes[0] = (byte) (((year & 0b111111) << 2) | ((month >> 2) & 0b11));
        // Same example: month's low bits 2<<6 = 0x80, day 5<<1 = 0x0A, hour 14's top bit 0, giving
        // 0x8A.
        bytes[1] = (byte) (((month & 0b11) << 6) | ((day & 0b11111) << 1) | ((hour >> 4) & 0b1));
        // Hour 14's low nibble 0xE0 plus minute 30's top four bits (7) gives 0xE7.
        bytes[2] = (byte) (((hour & 0b1111) << 4) | ((minute >> 2) & 0b1111));
        // Minute 30's low bits 2<<6 = 0x80 plus index 1<<3 = 0x08 gives 0x88; bits 0 to 2 stay
        // zero.
        bytes[3] = (byte) (((minute & 0b11) << 6) | ((index & 0b111) << 3));
        // Masking with 0x7F keeps the top bit of the weekday byte zero.
        bytes[4] = (byte) (CommandEncoder.encodeRepeatDay(repeatDay) & 0b1111111);
        return bytes;
    }

    @Override
    public byte[] encodeCmdBytes() {
        return toCavoProtoBytes();
    }

    @Override
    public int getCmd() {
        // The record carries no command byte of its own.
        return 0;
    }

    @Override
    public int countOfItem() {
        return 1;
    }
}
