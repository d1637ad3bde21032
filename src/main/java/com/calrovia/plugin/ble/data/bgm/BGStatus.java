/*
 * Names the meter's test-state byte values, which BGStatusInfo reads from the first byte of a
 * status packet.
 */
package com.calrovia.plugin.ble.data.bgm;

/**
 * 血糖的状态
 */
public enum  BGStatus {
    TestResult(0x10),
    InsertStrip(0x11),
    Collecting(0x22),
    Collected(0x33),
    Result(0x44),
    Alarm(0x55),
    PowerOff(0xDD),
    ;

    private int value;

    BGStatus(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any unmatched value, such as 0x00, maps to InsertStrip rather than null.
     */
    public static BGStatus getStatus(int value){
        BGStatus[] ary = values();
        for (BGStatus s:ary) {
            if(s.getValue() == value){
                return s;
            }
        }
        return BGStatus.InsertStrip;
    }
}
