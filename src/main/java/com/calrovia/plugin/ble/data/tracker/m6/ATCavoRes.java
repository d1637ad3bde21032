/*
 * Names the resource types a sync can request. getType returns MainResource for any unmatched
 * code, so an unknown value reads as the main resource.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

public enum  ATCavoRes {

    MainResource(0x00),

    WatchFace(0x04);

    private int value;

    ATCavoRes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ATCavoRes getType(int value) {
        for (ATCavoRes e : ATCavoRes.values()) {
            if (e.getValue() == value)
                return e;
        }
        return ATCavoRes.MainResource;
    }
}
