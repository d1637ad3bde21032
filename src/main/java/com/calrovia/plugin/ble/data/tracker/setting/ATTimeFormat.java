/*
 * Maps 24-hour and 12-hour clock display to command values 0 and 1.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

public enum ATTimeFormat {
    H24(0), H12(1);

    private int command;

    ATTimeFormat(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }
}
