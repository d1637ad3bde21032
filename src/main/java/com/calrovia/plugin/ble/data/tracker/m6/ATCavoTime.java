/*
 * Converts between wall-clock time and one packed 32-bit big-endian word. The byte-array
 * constructor unpacks a device word into a "yyyy-MM-dd HH:mm:ss" string in measureTime. The
 * no-argument constructor prepares a SetTime command. Its toBytes packs the phone's current local
 * time and frames it as command byte, two-byte length, then the 4-byte word. The packing in
 * getCurrentTime and the masks in the constructor must use the same bit layout.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.util.Arrays;
import java.util.Calendar;

public class ATCavoTime extends ATCavoData {

    private static final String TIME_FORMAT = "%d-%02d-%02d %02d:%02d:%02d";

    @Override
    public String toString() {
        return "ATCavoTime{" +
                ", measureTime=" + measureTime +
                '}';
    }

    public ATCavoTime() {
        this.cmd = ATCavoConfigCmd.SetTime.getValue();
    }

    public ATCavoTime(byte []data) {
        this.srcData = data;
        // An empty or null array leaves measureTime unset. A non-empty array shorter than 4 bytes
        // makes getInt throw BufferUnderflowException, which is not caught here.
        if(this.srcData != null && srcData.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(this.srcData).order(ByteOrder.BIG_ENDIAN);
            int mask = buffer.getInt();
            // The bit layout, high to low, is year minus 2000 (bits 31-26, 0-63), month (25-22),
            // day (21-17), hour (16-12), minute (11-6) and second (5-0). The year mask reaches the
            // sign bit, so that field uses an unsigned shift. For example, hour 10, minute 30 and
            // second 45 fill the low 17 bits as (10<<12)|(30<<6)|45 = 42925.
            measureTime =  String.format(TIME_FORMAT,
                    2000+ ((mask & 0xfc000000) >>> 26),
                    ((mask & 0x3c00000) >> 22),
                    ((mask & 0x3e0000) >> 17),
                    ((mask & 0x1f000) >> 12),
                    ((mask & 0xfc0) >> 6),
                    ((mask & 0x3f) >> 0)
                                                    );
        }
    }

    @Override
    public byte[] toBytes() {
        byte [] src = getCurrentTime();
        // The length field is src.length, which is 4 for the packed word, so the frame is 7 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + src.length);
        buffer.put((byte) cmd);
        buffer.putShort((short) src.length);
        buffer.put(src);
        return buffer.array();
    }

    private static byte [] getCurrentTime(){
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new Date(System.currentTimeMillis()));
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added to put January at 1, as the 4-bit
            // month field expects.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            // Each field is shifted to the same position the decoding constructor masks out.
            // Fields are combined with OR, so an out-of-range value, such as a year offset above
            // 63, would spill into neighbouring fields.
            int mask = ((year - 2000) << 26) | (month << 22) | (day << 17) |
                    (hour << 12) | (minute << 6) | (second << 0);
            buffer.putInt(mask);
            // The position is 4 after putInt, so the copy holds all four bytes.
            return Arrays.copyOf(buffer.array(), buffer.position());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
