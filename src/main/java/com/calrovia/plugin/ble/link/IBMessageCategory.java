/*
 * Enumerates message categories, each paired with a fixed integer code from 0 to 6 that getType
 * returns.
 */
package com.calrovia.plugin.ble.link;

/**
 * 消息类型
 */
public enum IBMessageCategory {
    Unknown(0),
    Read(1),
    Write(2),
    Enable(3),
    Disable(4),
    FileUpdating(5),
    CancelFileUpdating(6),;
    private int type;


    IBMessageCategory(int i) {
        type = i;
    }


    public int getType() {
        return type;
    }
}
