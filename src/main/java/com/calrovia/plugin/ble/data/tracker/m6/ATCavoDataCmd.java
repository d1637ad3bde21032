package com.calrovia.plugin.ble.data.tracker.m6;

/**
 * Data and sync command codes; getCmd returns the matching constant or Unknown. The values are hex
 * and unique but out of order: ContinuousHeartRate is 0x10 (16), not 10, and HeartRate 0x0F is
 * listed after HeartRates 0x29.
 */
public enum  ATCavoDataCmd {

    Unknown(0),
    Sync(0x01),
    StepData(0x02),
    SleepData(0x03),
    StepReminder(0x6),
     StartOfHistoryData(0x07),
    EndOfHistoryData(0x08),
    SingleHeartRate(0x09),
    ContinuousHeartRate(0x10),
    GetStepSummary(0x0B),
    StepSummary(0x0C),

    RespHeartRateSwitch(0x12),
    ExerciseData (0x16),
    ExerciseMode (0x17),

    HeartRateInterval(0x18),
    SetExerciseHeartRate(0x19),
    RespExerciseHeartRate(0x1A),

    HeartRateSummary (0x1B),
    SyncEnd(0x1C),
    StartMeasureTemperature(0x20),
    TemperatureData(0x21),
    SetTemperatureConfig(0x22),
    GetTemperatureConfig(0x23),
    RespTemperatureConfig(0x24),
    HeartRates(0x29),

    HeartRate(0x0F),
     Spo2HistoryData(0x2C),
    SetSpo2Switch(0x2D),
    RespSpo2Switch(0x2E),
    SetContinuousSpo2(0x33),
    GetContinuousSpo2(0x34),
    RespContinuousSpo2(0x35),

    DeviceInfo(0x52),
    /**
     * 0xFA is 250, above Byte.MAX_VALUE, so a code read as a signed byte must be made unsigned
     * before getCmd can match it.
     */
    RepeatUpload(0xFA)

    ;

    private int value;

    public int getValue() {
        return value;
    }

    private ATCavoDataCmd(int val) {
        this.value = val;
    }

    public static ATCavoDataCmd getCmd(int val ){
        for (ATCavoDataCmd cmd: ATCavoDataCmd.values()) {
            if(cmd.getValue() == val ){
                return  cmd;
            }
        }
        return Unknown;
    }

}
