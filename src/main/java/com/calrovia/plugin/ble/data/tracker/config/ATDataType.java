/*
 * Lists the data kinds a tracker reports, each tied to a code between 0x23 and 0xE6 that fits in
 * one unsigned byte; no lookup by code is provided, only getValue.
 */
package com.calrovia.plugin.ble.data.tracker.config;

public enum ATDataType {
    /**
     * 步数计数小结数据
     */
    ATStepSummary(0x51),

    /**
     * 心率数据
     */
    ATHeartRateData(0x53),
    /**
     * 运动数据
     */
    ATExerciseData(0xE2),
    /**
     * 运动心率
     */
    ATExerciseHeartRate(0xE5),
    /**
     * 运动卡路里数据
     */
    ATExerciseCalories(0xE6),
    /**
     * 速度曲线
     */
    ATExerciseSpeed(0xE4),

    /**
     * 运动的通知数据
     */
    ATExerciseNotify(0xE1),
    /**
     * 控制数据
     */
    ATControlData(0xc0),
    /**
     * 埋点事件数据
     */
    ATBuriedPointData(0x5B),
    /**
     * 冥想训练记录数据
     */
    ATMeditationData(0x84),
    /**
     * 血氧数据
     * **/
    ATBloodOxygenData(0x83),

    /**
     * 睡眠详情数据
     */
    ATSleepReportData(0x82),

    /**
     * 静息心率数据
     */
    ATRestingHeartRate(0x85),

    /**
     * 充电记录数据
     */
    ATChargeRecordData(0x87),

    /**
     * 数据上传完成通知数据
     */
    ATUploadDoneNotify(0x8B),

    /**
     * 步数记录数据
     */
    ATStepRecordData(0x86),

    /**
     * 配置项数据
     */
    ATConfigItemData(0x67),

    /**
     * 站立时间统计数据
     */
    ATStandTimeSummary(0x58),

    /**
     * 喝水统计数据
     */
    ATDrinkItem(0x23),
    /**
     * The lone semicolon ends the constant list so the field and constructor can follow.
     */
    ;

    /**
     * Codes do not follow declaration order, so ordinal() must not stand in for value;
     * ATExerciseSpeed (0xE4) is declared after ATExerciseCalories (0xE6).
     */
    private int value;

    public int getValue() {
        return value;
    }

    private ATDataType(int value) {
        this.value = value;
    }


}
