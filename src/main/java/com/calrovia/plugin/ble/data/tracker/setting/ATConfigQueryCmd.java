package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Item byte of the 0x66 config query and of its 0x67 reply. ClockSwitch and WearingState are the low bytes of their composite item types (0x670E, 0x670F).
 */
public enum ATConfigQueryCmd {
    Flash(0x01),
    UserInfo(0x02),
    SedentaryRemind(0x03),
    IncomingCallRemind(0x04),
    VibrationIntensity(0x05),
    DisplayBrightness(0x06),
    AlarmClock(0x07),
    EventClock(0x08),
    /**
     * Only Settings replies carry several tagged records; see ATConfigItemSetting.
     */
    Settings(0x0B),
    SystemPairState(0x0C),
    ExerciseInfo(0x0D),
    ClockSwitch(0x0E),
    WearingState(0x0F);

    private final int value;

    ATConfigQueryCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any byte not listed, such as 0x09 or 0x0A, so callers must check before
     * use.
     */
    public static ATConfigQueryCmd getConfigQueryItem(int value) {
        for (ATConfigQueryCmd item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
