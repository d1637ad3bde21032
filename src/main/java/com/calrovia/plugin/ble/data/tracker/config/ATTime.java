package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;

/**
 * Time item (Time, 0x0B): 4-byte UTC in seconds, then the time zone in whole hours as a signed byte.
 */
public class ATTime extends ATConfigItem {

    private long utc;
    private int timeZone;

    /**
     * The current time and time zone.
     */
    public ATTime() {
        // Milliseconds are divided down to whole seconds, dropping the fraction.
        this(System.currentTimeMillis() / 1000, getCurrentTimeZone());
    }

    public ATTime(long utc, int timeZone) {
        this.type = ATSettingTag.Time.getValue();
        this.utc = utc;
        this.timeZone = timeZone;
    }

    /**
     * Offset of the default time zone from UTC now, in whole hours (daylight saving included).
     */
    public static int getCurrentTimeZone() {
        // Integer division truncates toward zero, so +5:30 (19800000 ms) gives 5 and -3:30 gives
        // -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    public long getUtc() {
        return utc;
    }

    public int getTimeZone() {
        return timeZone;
    }

    @Override
    public String toString() {
        return "ATTime{" +
                "utc=" + utc +
                ", timeZone=" + timeZone +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // 7 bytes: the tag, length 5, four UTC bytes most significant first, then the zone byte.
        ByteBuffer buffer = ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        buffer.put((byte) 0x05);
        // Seconds above Integer.MAX_VALUE wrap when cast to int.
        buffer.putInt((int) utc);
        buffer.put((byte) timeZone);
        return buffer.array();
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
