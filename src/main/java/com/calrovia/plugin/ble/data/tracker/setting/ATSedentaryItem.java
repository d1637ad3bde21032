/*
 * Represents one sedentary reminder in both directions. The byte constructor reads a 7-byte
 * payload into fields, and encodeCmdBytes writes them back after the item tag and a length of 7.
 * ATSedentarySetting uses both: it slices payloads out of a reply and drops the two prefix bytes
 * when building its own frame. index and disturbMode are neither read from nor written to the
 * bytes.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.data.tracker.config.ATDisturbMode;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.List;

/**
 * Sedentary reminder item (SedentaryReminder, 0x16): enable byte, start hour, start minute, end
 * hour, end minute, interval in minutes, weekday mask (ATWeekDay bits).
 */
public class ATSedentaryItem extends ATConfigItem {

    private boolean enable;
    private int index;
    private int sedentaryTime;
    private String startTime;
    private String endTime;
    private List<ATWeekDay> repeatDay;
    private ATDisturbMode disturbMode;

    public ATSedentaryItem() {
        // Sets type to the SedentaryReminder tag, which becomes the first encoded byte.
        this.type = ATSettingTag.SedentaryReminder.getValue();
    }

    public ATSedentaryItem(byte[] payload) {
        // Runs first so that even a rejected payload gives an item with its tag set.
        this();
        // A payload shorter than 7 bytes leaves the defaults: disabled, with null times and days.
        // Bytes past the seventh are ignored.
        if (payload == null || payload.length < 7) {
            return;
        }
        // Only exactly 1 means enabled.
        enable = ByteUtils.toUnsignedInt(payload[0]) == 1;
        // Bytes 9 and 5 give "09:05".
        startTime = String.format("%02d:%02d", ByteUtils.toUnsignedInt(payload[1]), ByteUtils.toUnsignedInt(payload[2]));
        endTime = String.format("%02d:%02d", ByteUtils.toUnsignedInt(payload[3]), ByteUtils.toUnsignedInt(payload[4]));
        // Read unsigned, so the interval ranges from 0 to 255 minutes.
        sedentaryTime = ByteUtils.toUnsignedInt(payload[5]);
        // A mask of 0x1F gives Monday through Friday.
        repeatDay = ATWeekDay.toWeekDay(ByteUtils.toUnsignedInt(payload[6]));
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSedentaryTime() {
        return sedentaryTime;
    }

    public void setSedentaryTime(int sedentaryTime) {
        this.sedentaryTime = sedentaryTime;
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

    public List<ATWeekDay> getRepeatDay() {
        return repeatDay;
    }

    public void setRepeatDay(List<ATWeekDay> repeatDay) {
        this.repeatDay = repeatDay;
    }

    public ATDisturbMode getDisturbMode() {
        return disturbMode;
    }

    public void setDisturbMode(ATDisturbMode disturbMode) {
        this.disturbMode = disturbMode;
    }

    @Override
    public String toString() {
        return "ATSedentaryItem{" +
                "enable=" + enable +
                ", index=" + index +
                ", sedentaryTime=" + sedentaryTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", repeatDay=" + repeatDay +
                ", disturbMode=" + disturbMode +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Nine bytes: tag, length 7, then the payload in the constructor's order. captureHour and
        // captureMinute are inherited, and the interval keeps only its low 8 bits.
        return new byte[]{(byte) type, 0x07, (byte) (enable ? 1 : 0),
                (byte) captureHour(startTime), (byte) captureMinute(startTime),
                (byte) captureHour(endTime), (byte) captureMinute(endTime),
                (byte) sedentaryTime, CommandEncoder.encodeRepeatDay(repeatDay)};
    }

    @Override
    public int getCmd() {
        // The item has no command byte of its own.
        return 0;
    }

    @Override
    public int countOfItem() {
        return 1;
    }
}
