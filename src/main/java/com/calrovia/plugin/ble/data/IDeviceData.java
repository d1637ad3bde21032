package com.calrovia.plugin.ble.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Root of the data objects that devices report. Subclasses parse the device bytes in their
 * constructors; times are kept as "yyyy-MM-dd HH:mm:ss" text in local time.
 */
public abstract class IDeviceData {

    /**
     * Every formatter here uses Locale.US, so digits stay ASCII whatever the default locale is.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected byte[] srcData;
    protected int cmd;
    protected String measureTime;
    protected String broadcastId;

    public IDeviceData() {
    }

    public byte[] getSrcData() {
        return srcData;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(String measureTime) {
        this.measureTime = measureTime;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    protected int toUnsignedInt(byte value) {
        return value & 0xFF;
    }

    protected int toUnsignedInt(short value) {
        return value & 0xFFFF;
    }

    /**
     * Unix seconds to local "yyyy-MM-dd HH:mm:ss".
     */
    protected String formatUtcTime(long utc) {
        // A new SimpleDateFormat is made per call because it is not thread-safe. For example,
        // 86400 gives "1970-01-02 00:00:00" when the local zone is UTC.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(utc * 1000L));
    }

    protected String formatUtcTime(int utc) {
        // The int is read as unsigned 32-bit seconds: -1 becomes 4294967295, not a time before
        // 1970.
        return formatUtcTime(utc & 0xFFFFFFFFL);
    }

    protected String formatUtc(long utc) {
        return formatUtcTime(utc);
    }

    protected String utcToString(long utc) {
        return formatUtcTime(utc);
    }

    /**
     * Inverse of BPTimeSetting.toVendorUtc: seconds since 2010-01-01 00:00:00 counted in
     * Asia/Shanghai give a wall-clock time, which is read back as local time (unix seconds).
     */
    protected long formatVendorUtc(int vendorUtc) {
        SimpleDateFormat vendorFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        vendorFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            Date referDateTime = vendorFormat.parse("2010-01-01 00:00:00");
            // Also unsigned. The seconds are scaled to milliseconds before they are added to the
            // reference time.
            long millis = referDateTime.getTime() + (vendorUtc & 0xFFFFFFFFL) * 1000L;
            String wallClock = vendorFormat.format(new Date(millis));
            Date local = new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(wallClock);
            return local.getTime() / 1000L;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 0 is returned when a parse fails.
        return 0;
    }
}
