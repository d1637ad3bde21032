/*
 * Plain holder for a nap reminder's on/off flag and nap time. Unlike its siblings, it does not
 * extend ATConfigItem and has no encode or decode logic.
 */
package com.calrovia.plugin.ble.data.tracker.config;

public class ATNapRemind {

    private boolean enable;
    private int napTime;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getNapTime() {
        return napTime;
    }

    public void setNapTime(int napTime) {
        this.napTime = napTime;
    }

    @Override
    public String toString() {
        return "ATNapRemind{" +
                "enable=" + enable +
                ", napTime=" + napTime +
                '}';
    }
}
