package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSettingProfile;

/**
 * One setting item of the config frame (tag, length, value).
 */
public abstract class ATConfigItem {

    /**
     * Set by each subclass constructor and written as the first byte of its encoded item.
     */
    protected int type;
    protected String model;

    public int getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Shown subclasses return [type, value length, value bytes], with the length excluding the two
     * header bytes.
     */
    public abstract byte[] encodeCmdBytes();

    public abstract int getCmd();

    public abstract int countOfItem();

    /**
     * Hour part of "HH:mm"; 0 for null or a string with no colon.
     */
    protected int captureHour(String time) {
        return ATCavoSettingProfile.captureHour(time);
    }

    /**
     * Minute part of "HH:mm"; 0 for null or a string with no colon.
     */
    protected int captureMinute(String time) {
        return ATCavoSettingProfile.captureMinute(time);
    }
}
