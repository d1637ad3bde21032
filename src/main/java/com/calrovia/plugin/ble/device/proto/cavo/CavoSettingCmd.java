/*
 * Maps the one-byte setting command codes used by the Cavo protocol to named constants. The codes
 * are sparse, and many come as Set/Get/Resp triples, for example SetQuietMode 0x47, GetQuietMode
 * 0x48, RespQuietMode 0x49. getCmd turns a received code back into its constant.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

public enum CavoSettingCmd {

    Unknown(0x00),

    SetTime(0x01),
    SetAlarmClock(0x02),
    GetAlarmClocks(0x03),
    RespAlarmClocks(0x04),
    SetStepGoal(0x05),
    SetSleepGoal(0x06),
    SetCalorieGoal(0x07),
    SetUserInfo(0x10),
    SetSedentaryReminder(0x21),
    SetPlatform(0x23),
    SetMessageSwitch(0x25),
    GetSedentaryReminder(0x26),
    RespSedentaryReminder(0x27),
    GetMessageSwitch(0x28),
    RespMessageSwitch(0x29),
    SetAllMessageSwitch(0x2D),
    GetDeviceFeature(0x36),
    RespDeviceFeature(0x37),
    SetWatchFace(0x38),
    GetWatchFace(0x39),
    RespWatchFace(0x3A),
    SetQuietMode(0x47),
    GetQuietMode(0x48),
    RespQuietMode(0x49),
    SetBrightnessTime(0x4A),
    GetBrightnessTime(0x4B),
    RespBrightnessTime(0x4C),
    GetDeviceInfo(0x51),
    RespDeviceInfo(0x52),
    SetBrightness(0x53),
    GetBrightness(0x54),
    RespBrightness(0x55),
    FirmwareUpdate(0xFF);
    private int value;

    public int getValue() {
        return value;
    }

    CavoSettingCmd(int value) {
        this.value = value;
    }

    /**
     * Does a linear scan of values(). Any unlisted code, such as 0x24, returns Unknown, and so
     * does 0x00, because Unknown holds 0.
     */
    public static CavoSettingCmd getCmd(int type) {

        for (CavoSettingCmd it : CavoSettingCmd.values()) {
            if (it.getValue() == type) {
                return it;
            }
        }
        return Unknown;
    }

}
