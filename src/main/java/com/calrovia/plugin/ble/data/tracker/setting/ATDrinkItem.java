/*
 * Holds drink reminder settings decoded from a device payload. The byte constructor fills the
 * enable flag, the reminder window, the interval, the weekday repeat set and a do-not-disturb
 * window. The no-argument constructor leaves every field unset for callers to fill with setters.
 * encodeCmdBytes returns null, and getCmd and countOfItem return 0, so the class exposes data but
 * builds no command of its own.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.data.tracker.config.ATDisturbMode;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 喝水提醒设置
 */
public class ATDrinkItem extends ATConfigItem {

    private boolean enable;
    private String startTime;
    private String endTime;
    private int frequency;
    /**
     * Decoded from a single byte through ATWeekDay.toWeekDay, and null until parsed or set.
     */
    private List<ATWeekDay> repeatTime; // weekDay
    private ATDisturbMode disturbMode;

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public List<ATWeekDay> getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(List<ATWeekDay> repeatTime) {
        this.repeatTime = repeatTime;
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

    public ATDisturbMode getDisturbMode() {
        return disturbMode;
    }

    public void setDisturbMode(ATDisturbMode disturbMode) {
        this.disturbMode = disturbMode;
    }


    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ATDrinkItem{" +
                ", enable=" + enable +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", frequency=" + frequency +
                ", repeatTime=" + repeatTime +
                ", disturbMode=" + disturbMode +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        return null;
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 0;
    }

    public ATDrinkItem() {
        super();
    }

    public ATDrinkItem(byte[] data) {
        // type is set to 0x23 before the input checks, so even a null or empty payload yields an
        // item tagged with that type.
        this.type = 0x23;
        if (data == null || data.length <= 0)
            return;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            // Only a first byte of exactly 1 means enabled, so 0, 2 or 255 all read as disabled.
            enable = ByteUtils.toUnsignedInt(buffer.get()) == 1;
            // The remaining fields need eleven more bytes, twelve in all; a shorter payload sets
            // only enable and leaves the times, frequency, repeat days and disturb mode null or
            // zero.
            if(data.length >= 12){
                // start time
                int starHour = ByteUtils.toUnsignedInt(buffer.get());
                int starMin = ByteUtils.toUnsignedInt(buffer.get());
                // Each time is an hour byte then a minute byte, zero-padded, so bytes 8 and 5 give
                // "08:05".
                startTime = String.format("%02d:%02d", starHour, starMin);
                // end time
                int endHour = ByteUtils.toUnsignedInt(buffer.get());
                int endMin = ByteUtils.toUnsignedInt(buffer.get());
                endTime = String.format("%02d:%02d", endHour, endMin);
                // frequency time
                frequency = ByteUtils.toUnsignedInt(buffer.get());
                // repeat time
                int repeatTimes = ByteUtils.toUnsignedInt(buffer.get());
                repeatTime = ATWeekDay.toWeekDay(repeatTimes);
                // disturb mode
                disturbMode = new ATDisturbMode();
                // The disturb block is a status byte, where only 1 means on, then start hour and
                // minute, then end hour and minute, formatted like the reminder window.
                int status = ByteUtils.toUnsignedInt(buffer.get());
                disturbMode.setStatus(status == 1? true: false);
                // disturb start time
                int disturbStarHour = ByteUtils.toUnsignedInt(buffer.get());
                int disturbStarMin = ByteUtils.toUnsignedInt(buffer.get());
                disturbMode.setStartTime(String.format("%02d:%02d", disturbStarHour, disturbStarMin));
                // end time
                int disturbEndHour = ByteUtils.toUnsignedInt(buffer.get());
                int disturbEndMin = ByteUtils.toUnsignedInt(buffer.get());
                disturbMode.setEndTime(String.format("%02d:%02d", disturbEndHour, disturbEndMin));
            }
        } catch (Exception e) {
            // A failure partway through leaves the fields decoded before it in place, and the
            // error is printed rather than thrown.
            e.printStackTrace();
        }
    }


}
