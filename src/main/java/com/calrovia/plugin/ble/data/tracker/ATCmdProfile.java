/*
 * Holds int codes naming the message types used with the device, grouped by protocol: A5 push and
 * data codes, an older and a newer WeChat set, and a few push and file values. The class has no
 * methods or state, so other code can compare a command value against these constants. Many of the
 * data codes equal keys in ATDataProfile's command map, so a packet whose first byte matches one
 * of them is the same byte that ATDataProfile.parseData dispatches on.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATCmdProfile {


    //异常数据
    public static final int Exception = 0XFF;

    //上次后台返回的数据的类型
    public static final int Unknown = 0;
    public static final int DataResponseOfA5 = 0X01;
    public static final int PushCallMessageOfA5 = 0x02;
    public static final int PushAncsMessageOfA5 = 0x03;

    /**
     * The Push...OfA5 values run from 0x66 to 0xB8, but they are neither contiguous nor declared
     * in numeric order, so check the whole class for a value before adding a new one.
     */
    public static final int PushUserInfoOfA5 = 0X68;
    public static final int PushAlarmClockOfA5 = 0X69;
    public static final int PushCallReminderOfA5 = 0X6A;
    public static final int PushHeartRateDetectOfA5 = 0X6D;
    public static final int PushSedentaryReminderOfA5 = 0X6E;
    public static final int PushAnitlostOfA5 = 0X6F;
    public static final int PushNewHeartRateDetectOfA5 = 0X76;
    public static final int PushNightModeOfA5 = 0X77;
    public static final int PushWearingStyleOfA5 = 0X7A;
    public static final int PushScreenModeOfA5 = 0X7D;
    public static final int PushCustomPagesOfA5 = 0X7E;
    public static final int PushDiaStyleOfA5 = 0XA1;
    public static final int PushAutoRecognitionOfA5 = 0XA2;
    public static final int PushEventReminderOfA5 = 0XA3;
    public static final int PushEncourageTargetOfA5 = 0XA5;
    public static final int PushWetherInfoOfA5 = 0XA6;
    public static final int PushDistanceFormatOfA5 = 0X78;
    public static final int PushTimeFormatOfA5 = 0X79;
    public static final int PushHeartRateAlertOfA5 = 0XA8;
    public static final int PushGpsStateOfA5 = 0XA7;
    public static final int PushControlStatusOfA5 = 0XA9;
    public static final int PushSportsInfoA5 = 0XAB;
    public static final int PushSwimmingInfoOfA5 = 0XAC;
    public static final int PushLanguageOfA5 = 0XAA;
    public static final int PushFunctionStateOfA5 = 0XAD;
    public static final int PushTargetStepOfA5 = 0X70;
    public static final int PushHeartRateRangeOfA5 = 0X71;
    public static final int PushHeartRateRangeWithAgeOfA5 = 0X74;
    public static final int PushQueryConfigOfA5 = 0X66;
    public static final int PushBehaviorReminderOfA5 = 0XB0;
    public static final int PushDeviceMessageOfA5 = 0XB1;
    public static final int PushSportRequestOfA5 = 0XAF;
    public static final int PushMoodRecordOfA5= 0XB2;

    public static final int PushKchiingReminderOfA5= 0xB4;
    public static final int PushActiveMinutesOfA5 = 0X7C;

    /**
     * 0xA0 is also ATDataProfile.CMD_LOGIN, so the two cannot be told apart by value alone.
     */
    public static final int PushStartingStepThresholdOfA5 = 0XA0;
    public static final int PushQuietModeOfA5 = 0XB3;

    public static final int PushNewUserInfoOfA5 = 0XB5;

    public static final int PushAppidMessageOfA5 = 0XB6;

    public static final int PushKchiingReminderQueryOfA5= 0xB7;

    public static final int PushCustomReminderOfA5= 0xB8;

    /**
     * 0x50, 0x51, 0x57, 0x58, 0x52 and 0x53 equal ATDataProfile's CMD_INFO, CMD_STEP,
     * CMD_STEP_DAY, CMD_STAND_DATA, CMD_SLEEP and CMD_HEART_RATE. parseData builds ATDeviceInfo,
     * ATStepSummary, ATStandTimeSummary, ATSleepData or ATHeartRateData for them, while 0x59 and
     * 0x5A have no map entry and become ATUndefinedData.
     */
    public static final int DataDeviceInfoOfA5 = 0X50;
    public static final int DataDayStepOfA5 = 0X51;
    public static final int DataHourStepOfA5 = 0X57;
    public static final int DataStandTimeOfA5 = 0X58;
    public static final int DataStatisticalOfA5 = 0X59;
    public static final int DataSleepTimeOfA5 = 0X5A;


    public static final int DataSleepOfA5 = 0X52;
    public static final int DataHeartRateOfA5 = 0X53;
    public static final int DataSwimmingLapsOfA5 = 0X64;
    public static final int DataHeartRateStatisticOfA5 = 0X75;
    public static final int DataBloodOxygenofA5 = 0X65;
    public static final int DataRunningStatusOfA5 = 0X72;
    public static final int DataRunningHeartRateOfA5 = 0X73;
    public static final int DataRunningCaloriesOfA5 = 0X7F;
    /**
     * 0x67 equals ATDataProfile.CMD_HB_CONFIG_ITEM_DATA, which parseData decodes as
     * ATConfigItemData.
     */
    public static final int DataConfigInfoOfA5 = 0X67;
    //运动类型通知
    public static final int DataExerciseNotifyOfA5 = 0xE1;

    public static final int DataExerciseOfA5 = 0xE2;
    public static final int DataExerciseSpeedOfA5 = 0XE4;
    public static final int DataExerciseHeartRateOfA5 = 0XE5;
    public static final int DataExerciseCaloriesOfA5 = 0XE6;
    public static final int DataLogInfoOfA5 = 0XEA;

    /**
     * 0xE8 has no entry in ATDataProfile's map, while 0xE9 equals CMD_SENSOR and is decoded as
     * ATSensorData.
     */
    public static final int DataGsensorOfA5 = 0xE8;
    public static final int DataNewGsensorOfA5 = 0xE9;
    public static final int DataMoodRecordOfA5 = 0XC1;
    //卡琦云远程确认指令
    public static final int DataKchiingReminderConfirmOfA5 = 0xC2;
    //应用查询返回
    public static final int DataQueryResultsOfA5 = 0xC3;

    /**
     * 0x7B has no entry in ATDataProfile's map. 0xE3 is decoded there as ATPairConfirmRequest, and
     * 0xC0 as ATControlData.
     */
    public static final int DataPairRandomCodeOfA5 = 0X7B;
    public static final int DataPairConfirmOfA5 = 0XE3;
    public static final int DataRemoteControlCmdOfA5 = 0xC0;
    /**
     * 用户状态返回，直接点击更改当做一次app拉起设备状态显示
     */
    public static final int DataDeviceStatusOfA5 = 0Xeb;



    //老微信
    public static final int DataDeviceInfoOfWechat = 0XC7;
    //表示第2个字节（data[1]）是24小时的计步记录
    public static final int DataDayStepOfWechat = 0XCA;
    public static final int DataHourStepOfWechat = 0XC9;
    public static final int DataSleepOfWechat = 0XCE;
    public static final int DataScaleInfoOfWechat = 0XCC;
    /**
     * Same value as DataQueryResultsOfA5.
     */
    public static final int DataScaleWeightOfWechat = 0XC3;

    public static final int DataGlucoseMeterInfoOfWechat = 0X98;
    public static final int DataGlucoseMeterOfWechat = 0X99;

    //新微信
    public static final int DataDeviceInfoOfNewWechat = 0X80;
    public static final int DataHourStepOfNewWechat = 0X82;
    public static final int DataDayStepOfNewWechat = 0X8B;
    public static final int DataSleepOfNewWechat = 0X83;
    public static final int DataConfirmOfNewWechat = 0X8C;


    /**
     * 0xFFFD needs two bytes, so it never equals a single unsigned byte, and PushReading below has
     * the same value.
     */
    public static final int REAL_TIME_MEASURE_DATA = 0XFFFD; //血压实时测量数据

    /**
     * 0xF9 equals ATDataProfile.CMD_DIAL_INFO_RESP, which parseData decodes as ATDialInfoResp.
     */
    public static final int PushMusicInfo = 0xf2;
    public static final int PushDialInfo = 0xf9;

    /**
     * PushFile, PushFileCancel and PushReading lie above 0xFF, outside the one-byte range of the
     * other codes here.
     */
    public static final int PushFile = 0XFFFF; //通知 （群推）
    public static final int PushFileCancel = 0XFFFE;//应用取消 （群推）
    public static final int PushReading = 0XFFFD; //应用确认 （单推）
}
