/*
 * Decodes a sleep summary packet into fixed header fields, and also holds values set later.
 * dateUtc, completed and reportItems are never read by parse and stay at 0, false and null until
 * their setters run. The header takes 22 bytes: the command byte, five four-byte fields and the
 * awake-count byte; anything after that is ignored. measureTime is derived from bedTime, not from
 * getupTime.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Sleep report (0x82): cmd, 4-byte bed time, 4-byte get-up time, 4-byte awake time, 4-byte light-sleep
 * and 4-byte deep-sleep duration, then the awake count byte. Report items are filled by the Cavo profile.
 */
public class ATSleepReportData extends ATDeviceData {

    private long bedTime;
    private long getupTime;
    private int awakeTime;
    private int lightSleepDuration;
    private int deepSleepDuration;
    private int awakeCount;
    private long dateUtc;
    private boolean completed;
    /**
     * Null until setReportItems is called, because parse does not create the list.
     */
    private List<ATSleepReportItem> reportItems;

    public ATSleepReportData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            // Both timestamps are masked to unsigned longs, so 80 00 00 00 gives 2147483648.
            bedTime = buffer.getInt() & 0xFFFFFFFFL;
            getupTime = buffer.getInt() & 0xFFFFFFFFL;
            // Runs only after both timestamps are read. A nine-byte packet sets bedTime, getupTime
            // and measureTime, then fails at awakeTime and leaves the remaining fields at 0.
            measureTime = formatUtcTime(bedTime);
            // These three durations are read as signed ints without a mask, unlike the two
            // timestamps.
            awakeTime = buffer.getInt();
            lightSleepDuration = buffer.getInt();
            deepSleepDuration = buffer.getInt();
            // The awake count is a single byte read through toUnsignedInt; it is the last field
            // decoded.
            awakeCount = toUnsignedInt(buffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getBedTime() {
        return bedTime;
    }

    public void setBedTime(long bedTime) {
        this.bedTime = bedTime;
    }

    public long getGetupTime() {
        return getupTime;
    }

    public void setGetupTime(long getupTime) {
        this.getupTime = getupTime;
    }

    public int getAwakeTime() {
        return awakeTime;
    }

    public void setAwakeTime(int awakeTime) {
        this.awakeTime = awakeTime;
    }

    public int getLightSleepDuration() {
        return lightSleepDuration;
    }

    public void setLightSleepDuration(int lightSleepDuration) {
        this.lightSleepDuration = lightSleepDuration;
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public void setDeepSleepDuration(int deepSleepDuration) {
        this.deepSleepDuration = deepSleepDuration;
    }

    public int getAwakeCount() {
        return awakeCount;
    }

    public void setAwakeCount(int awakeCount) {
        this.awakeCount = awakeCount;
    }

    public long getDateUtc() {
        return dateUtc;
    }

    public void setDateUtc(long dateUtc) {
        this.dateUtc = dateUtc;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public List<ATSleepReportItem> getReportItems() {
        return reportItems;
    }

    public void setReportItems(List<ATSleepReportItem> reportItems) {
        this.reportItems = reportItems;
    }

    @Override
    public String toString() {
        return "ATSleepReportData{" +
                "cmd=" + cmd +
                ", bedTime=" + bedTime +
                ", getupTime=" + getupTime +
                ", awakeTime=" + awakeTime +
                ", lightSleepDuration=" + lightSleepDuration +
                ", deepSleepDuration=" + deepSleepDuration +
                ", awakeCount=" + awakeCount +
                ", dateUtc=" + dateUtc +
                ", completed=" + completed +
                ", reportItems=" + reportItems +
                '}';
    }
}
