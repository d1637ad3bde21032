/*
 * Holds one buried-point record as a plain bean with a UTC, a menu code and an event code; nothing
 * in this class reads or checks the values, so any range comes from the code that fills it.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATBuriedPointItem {

    private long utc;
    private int menuCode;
    private int eventCode;

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(int menuCode) {
        this.menuCode = menuCode;
    }

    public int getEventCode() {
        return eventCode;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    @Override
    public String toString() {
        return "ATBuriedPointItem{" +
                "utc=" + utc +
                ", menuCode=" + menuCode +
                ", eventCode=" + eventCode +
                '}';
    }
}
