/*
 * Maps data command codes to named constants and back: getValue gives each constant's integer
 * code, and getCmd decodes a received code by scanning all constants.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

public enum CavoDataCmd {
    Unknown(0),
    Sync(1),
    StepData(2),
    SleepData(3),
    StepReminder(6),
    StartOfHistoryData(7),
    EndOfHistoryData(8),
    SingleHeartRate(9),
    ContinuousHeartRate(16),
    ExerciseData(22),
    ExerciseMode(23),
    HeartRateInterval(24),
    SetExerciseHeartRate(25),
    RespExerciseHeartRate(26),
    HeartRateSummary(27),
    SyncEnd(28),
    StartMeasureTemperature(32),
    TemperatureData(33),
    SetTemperatureConfig(34),
    GetTemperatureConfig(35),
    RespTemperatureConfig(36),
    HeartRates(41),
    /**
     * HeartRate is listed after HeartRates even though its code is lower. This affects ordinal()
     * and the order of values(), but not decoding.
     */
    HeartRate(15),
    Spo2HistoryData(44),
    SetSpo2Switch(45),
    RespSpo2Switch(46),
    SetContinuousSpo2(51),
    GetContinuousSpo2(52),
    RespContinuousSpo2(53),
    DeviceInfo(82),
    RepeatUpload(250),
    ;

    private int value;

    public int getValue() {
        return value;
    }

    CavoDataCmd(int value) {
        this.value = value;
    }

    public static CavoDataCmd getCmd(int type) {
        // The scan does not depend on declaration order. Each code appears once, so the first
        // match is the only match.
        for (CavoDataCmd cmd : CavoDataCmd.values()) {
            if (cmd.getValue() == type) {
                return cmd;
            }
        }
        // Gaps in the numbering, such as 4 or 100, decode to Unknown.
        return Unknown;
    }
}
