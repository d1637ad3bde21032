package com.calrovia.plugin.ble.data.other;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;

/**
 * GATT Date Time values: year (u16 LE), month, day, hours, minutes, seconds, read and written
 * in local time; utc is in unix seconds.
 */
public class CurrentTime {

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private long utc;

    /**
     * Parses a 7-byte Date Time.
     */
    public CurrentTime(byte[] dateTime) {
        // Null or short input leaves every field at 0, utc included.
        if (dateTime == null || dateTime.length < 7) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(dateTime).order(ByteOrder.LITTLE_ENDIAN);
        // Masked to read the year as unsigned 16 bits, so FF FF gives 65535 rather than -1.
        year = buffer.getShort() & 0xFFFF;
        month = buffer.get() & 0xFF;
        day = buffer.get() & 0xFF;
        hour = buffer.get() & 0xFF;
        minute = buffer.get() & 0xFF;
        second = buffer.get() & 0xFF;
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and unset fields, so utc depends only on the fields set
        // below.
        calendar.clear();
        // Calendar months start at 0 and the wire month at 1; the device's default time zone
        // applies.
        calendar.set(year, month - 1, day, hour, minute, second);
        utc = calendar.getTimeInMillis() / 1000L;
    }

    public long getUtc() {
        return utc;
    }

    /**
     * The Current Time characteristic value for now: Date Time (7), day of week (Monday = 1),
     * fractions256 and adjust reason (10 bytes).
     */
    public static byte[] getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        // The year goes out as 16 bits little-endian, low byte first.
        buffer.putShort((short) calendar.get(Calendar.YEAR));
        buffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
        buffer.put((byte) calendar.get(Calendar.DAY_OF_MONTH));
        buffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
        buffer.put((byte) calendar.get(Calendar.MINUTE));
        buffer.put((byte) calendar.get(Calendar.SECOND));
        // Calendar counts Sunday as 1 through Saturday as 7. Subtracting one makes Monday 1, and
        // Sunday's 0 is turned into 7.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        buffer.put((byte) (dayOfWeek == 0 ? 7 : dayOfWeek));
        // Milliseconds scaled to units of 1/256 s: 500 ms gives 128 and 999 ms gives 255, so the
        // value fits a byte.
        buffer.put((byte) (calendar.get(Calendar.MILLISECOND) * 256 / 1000));
        // Adjust reason 0: no flags set.
        buffer.put((byte) 0);
        // The buffer is exactly full, so this returns all 10 bytes.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Local date and time to unix seconds.
     */
    public static long formatTime(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Seconds and milliseconds are 0. The month is 1-based as on the wire and is read in the
        // default time zone.
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTimeInMillis() / 1000L;
    }
}
