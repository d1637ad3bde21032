/*
 * Clock sync actions, each mapped to an integer code from 0 to 3 exposed by getState.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

public enum ATClockSyncState {
    Update(0),
    Add(1),
    Remove(2),
    RemoveAll(3);
    private int state;

    public int getState() {
        return state;
    }

    ATClockSyncState(int state) {
        this.state = state;
    }
}
