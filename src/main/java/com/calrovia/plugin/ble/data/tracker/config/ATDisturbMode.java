/*
 * Holds a no-disturb window as a switch and "HH:mm" start and end times. The byte constructor
 * turns five value bytes into the two time strings, and encodeCmdBytes splits the strings back
 * into hour and minute bytes with the inherited captureHour and captureMinute.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * No-disturb item (NoDisturb, 0x14): status byte (1 on), start hour, start minute, end hour,
 * end minute, as in ATDrinkItem's embedded block. Times are "HH:mm".
 */
public class ATDisturbMode extends ATConfigItem {

    private boolean status;
    private String startTime;
    private String endTime;

    /**
     * The no-argument constructor only sets the tag, so its status is false and both times are
     * null until the setters run.
     */
    public ATDisturbMode() {
        this.type = ATSettingTag.NoDisturb.getValue();
    }

    public ATDisturbMode(byte[] payload) {
        this();
        // A payload of fewer than 5 bytes is ignored as a whole, so status stays false and both
        // times stay null.
        if (payload == null || payload.length < 5) {
            return;
        }
        status = ByteUtils.toUnsignedInt(payload[0]) == 1;
        // Each part is padded to two digits; for example, bytes 22 and 5 give "22:05".
        startTime = String.format("%02d:%02d", ByteUtils.toUnsignedInt(payload[1]), ByteUtils.toUnsignedInt(payload[2]));
        endTime = String.format("%02d:%02d", ByteUtils.toUnsignedInt(payload[3]), ByteUtils.toUnsignedInt(payload[4]));
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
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

    @Override
    public String toString() {
        return "ATDisturbMode{" +
                "status=" + status +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The length byte 5 counts status plus four time bytes; a null or colon-less time encodes
        // as hour 0 and minute 0.
        return new byte[]{(byte) type, 0x05, (byte) (status ? 1 : 0),
                (byte) captureHour(startTime), (byte) captureMinute(startTime),
                (byte) captureHour(endTime), (byte) captureMinute(endTime)};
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
