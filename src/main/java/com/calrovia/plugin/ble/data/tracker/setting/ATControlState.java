package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * State byte of the 0xA9 control frame; Reset and Unbind match ATControlStatus RESET_AUTH and DISCONNECT.
 */
public enum ATControlState {
    Reset(0),
    Unbind(1),
    StartDevicePosition(2);

    private final int value;

    ATControlState(int value) {
        this.value = value;
    }

    /**
     * Returns the byte written into the control frame, starting at 0.
     */
    public int getState() {
        return value;
    }
}
