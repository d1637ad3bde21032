package com.calrovia.plugin.ble.data;

/**
 * Two genders, each paired with the integer code getCommand returns.
 */
public enum LSUserGender {
    Male(0),
    Female(1);

    private int command;

    LSUserGender(int command) {
        this.command = command;
    }

    public int getCommand() {
        return this.command;
    }
}
