package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Function switch of ATFunctionSetting; command is the function code sent in the frame.
 */
public enum ATFunctionType {
    HeartbeatDataCollect(0x01),
    ScreenPowerOn(0x02),
    ManualExerciseMode(0x04),
    LowBatteryReminder(0x08),
    ScrollDisplay(0x10);

    /**
     * Each code is a distinct single bit. It has no getter, so it is read only within the package.
     */
    final int command;

    ATFunctionType(int command) {
        this.command = command;
    }
}
