package com.calrovia.plugin.ble.data.tracker.m6;

/**
 * Configuration command codes, declared out of numeric order. getCmd scans in declaration order
 * and returns Unknown for unmatched codes; because no two constants share a code, the order does
 * not change the result. Several groups follow Get with Resp = Get + 1, for example GetWatchFace
 * 0x39 and RespWatchFace 0x3A.
 */
public enum ATCavoConfigCmd {
    Unknown(0),
    SetTime(1),
    SetAlarmClock(2),
    GetAlarmClocks(3),
    RespAlarmClocks(4),
    SetStepGoal(5),
    SetSleepGoal(6),
    SetCalorieGoal(7),
    SetUserInfo(0x10),

    SetSedentaryReminder(0x21),
    SetTemperatureUnit(0x22),
    SetPlatform(0x23),
    SetMessageSwitch(0x25),

    GetSedentaryReminder(0x26),
    RespSedentaryReminder(0x27),
    GetMessageSwitch(0x28),
    RespMessageSwitch(0x29),

    SetScreenPowerOn (0x2A),
    SetAllMessageSwitch(0x2D),
    GetDeviceFeature (0x36),
    RespDeviceFeature (0x37),

    SetWatchFace(0x38),
    GetWatchFace (0x39),
    RespWatchFace (0x3A),


    //请求勿扰模式
    SetQuietMode(0x47),
    GetQuietMode(0x48),
    RespQuietMode(0x49),
    SetTimeFormat (0x41),
    SetBrightnessTime(0x4A),

    GetBrightnessTime(0x4B),
    RespBrightnessTime(0x4C),


    GetDeviceInfo(0x51),
    RespDeviceInfo(0x52),
    SetBrightness(0x53),
    GetBrightness(0x54),
    RespBrightness(0x55),

    FirmwareUpdate(0xFF),

    GetHeartRrateSwitch(0x11),
    /**
     * 0x0E and 0x11 are listed here although they fall below 0x10. Codes such as 0x33 and 0x34
     * also appear in ATCavoDataCmd, so the same number can name different commands in the two
     * enums.
     */
    SetHeartRrateSwitch (0x0E),
     SetContinuousSpo2(0x33),
     GetContinuousSpo2(0x34),

    SetHeartRateWarnging(0x75),
    GetHeartRateWarnging(0x76),
    RespHeartRateWarnging(0x77),
    GetExerciseHeartRrateSwitch  (0x19)

    ;


    private int value;

    public int getValue() {
        return value;
    }

    private ATCavoConfigCmd(int val) {
        this.value = val;
    }

    public static ATCavoConfigCmd getCmd(int val ){
        for (ATCavoConfigCmd cmd: ATCavoConfigCmd.values()) {
            if(cmd.getValue() == val ){
                return  cmd;
            }
        }
        return Unknown;
    }
}
