/*
 * Maps screen display states to status integers and back.
 */
package com.calrovia.plugin.ble.data.bpm;

/**
 * 屏幕显示使用状态
 */

public enum BPMDisplayState {
    TurnOff(0),
    TurnOffInNightInterval(1),
    TurnOffInDayInterval(2),
    TurnOn(3);

    private int status;

    BPMDisplayState(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Searches values() in order. Any unmatched status, such as 7, returns TurnOff, so an unknown
     * code cannot be told apart from 0.
     */
    public static BPMDisplayState getDisplayState(int status) {
        for (BPMDisplayState displayState : BPMDisplayState.values()) {
            if (displayState.getStatus() == status) {
                return displayState;
            }
        }
        return TurnOff;
    }
}
