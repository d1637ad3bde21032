/*
 * Turns a raw packet from the device into a typed ATDeviceData, chosen by its first byte. A static
 * block fills a map from command byte to the ATDeviceData subclass that decodes it, then makes the
 * map unmodifiable. parseData looks up the class, creates it by reflection through its byte[]
 * constructor and tags it with the broadcast id. For message and mood replies it may swap that
 * result for a more specific object. The CMD_ constants name the command bytes, grouped by device
 * family, and several classes serve more than one byte.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.tracker.file.ATFileCancel;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCmd;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCompleted;
import com.calrovia.plugin.ble.data.tracker.file.ATFileConfirm;
import com.calrovia.plugin.ble.data.tracker.file.ATFileDetails;
import com.calrovia.plugin.ble.data.tracker.file.ATFileList;
import com.calrovia.plugin.ble.data.tracker.file.ATFileSummary;
import com.calrovia.plugin.ble.data.tracker.msg.ATMsgOptions;
import com.calrovia.plugin.ble.data.tracker.msg.ATMsgResponse;
import com.calrovia.plugin.ble.data.tracker.msg.ATMsgSummary;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ATDataProfile {
    // static properties
    public static final int MAX_LEN_PACKET = 109;

    public static final SimpleDateFormat timeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 用于设备授权命令
    public static final int CMD_LOGIN = 0xa0;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                A3锁屏手环
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int CMD_INFO = 0x50; // 用于设备信息
    public static final int CMD_STEP = 0x51; // 用于运动数据
    public static final int CMD_SLEEP = 0x52; // 用于睡眠数据
    public static final int CMD_HEART_RATE = 0x53;// 用于心率数据
    /**
     * Maps to ATStepSummary, the same class as CMD_STEP and CMD_HB_NEW_STEP_DATA.
     */
    public static final int CMD_STEP_DAY = 0x57; // 用于每天计步
    public static final int CMD_STAND_DATA = 0x58; // 用于每天起立次数记录
    public static final int CMD_RUNNING_STATUS = 0x72; // 计步状态
    public static final int CMD_RUNNING_HEART_RATE = 0x73; // 实时心率
    /**
     * Has no map entry, so parseData returns ATUndefinedData for it.
     */
    public static final int CMD_HR_STATISTICAL = 0x75; // 心率统计信息[统计静息心率用]
    public static final int CMD_RUNNING_CALORIES = 0x7F; // 热量信息
    /**
     * Same value as CMD_BINDING_REQUEST, and neither of them is in the map.
     */
    public static final int CMD_PAIR_REQUEST = 0x7B; // 请求配对随机数

    // 运动数据
    public static final int CMD_EXERCISE_NOTIFY = 0xE1; // 用于运动开始或者结束
    public static final int CMD_EXERCISE_DATA = 0xE2; // 用于运动数据
    public static final int CMD_EXERCISE_SPEED = 0XE4; // 配速
    public static final int CMD_EXERCISE_CALORIES = 0xE6; // 运动热量数据
    public static final int CMD_EXERCISE_HEARTRATE = 0xE5; // 用于心率数据

    public static final int CMD_BINDING_REQUEST = 0X7B; // 请求A3随机码做绑定
    public static final int CMD_BINDING_CONFIRM = 0xE3; // A3确认绑定

    public static final int CMD_SENSOR = 0xE9; // GSENSOR新协议
    public static final int CMD_LOG = 0xEA; // LOG信息
    public static final int CMD_CONTROL = 0xC0; // 控制命令

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                M1智能跳绳
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int CMD_BURIED_POINT = 0x5B; //用于埋点数据收集

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                FALCON
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int CMD_MEDITATION = 0x84; //用于放松引导记录
    /**
     * CMD_BLOOD_OXYGEN_RECORD (0x8A) and CMD_HB_BLOOD_OXYGEN (0x8E) also decode through
     * ATBloodOxygenData.
     */
    public static final int CMD_BLOOD_OXYGEN = 0x83; //用于血氧实时数据
    public static final int CMD_SLEEP_REPORT = 0x82; //用于睡眠报告
    public static final int CMD_RESTING_HR = 0x85; //用于静息心率
    public static final int CMD_STEP_RECORD_HISTORY = 0x86; //用于手环上传历史每日计步数据
    public static final int CMD_CHARGE_RECORD = 0x87; // 用于手环充电记录上传
    public static final int CMD_STEP_RECORD = 0x88; //用于手环上传历史计步数据
    public static final int CMD_UPLOAD_DONE = 0x8B; //用于手环上传数据完成通知
    public static final int CMD_BACKLIGHT = 0x8C; // 背光请求
    public static final int CMD_HEART_RATE_RECORD = 0x89; //用于手环上传历史心率数据
    public static final int CMD_BLOOD_OXYGEN_RECORD = 0x8A; //用于手环上传历史血氧数据


    /**
     * Shares its comment with CMD_DIAL_INFO, but the two map to different classes: ATDialStyleData
     * for 0xB7 and ATDialInfo for 0xBA.
     */
    public static final int CMD_DIAL_STYLE = (0xB7); // 通知手机查询表盘状态，判断手机与手表表盘是否同步

    public static final int CMD_DIAL_INFO = (0xBA); // 通知手机查询表盘状态，判断手机与手表表盘是否同步
    //表盘传输方式
    public static final int CMD_DIAL_SYNC_STATUS = (0xB9);
    public static final int CMD_DIAL_INFO_RESP = (0xF9); // 通知手机表盘传输信息，控制手表表盘是否同步








    public static final int CMD_IOT_DEVICE_INFO = 0x8D; // 物联网静态数据上传

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                HULK
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int CMD_HB_HEART_RATE = 0x10; //用于心率数据实时通道
    public static final int CMD_HB_BURIED_POINT = 0x11; //用于埋点数据收集
    public static final int CMD_HB_EXERCISE_SPEED = 0x12; //用于运动配速
    public static final int CMD_HB_EXERCISE_STEP = 0x13; //用于步频
    public static final int CMD_HB_EXERCISE_DATA = 0x14; //用于SAAS运动数据
    public static final int CMD_HB_BLOOD_OXYGEN = 0X8E; // 用于血氧数据
    /**
     * Decoded as ATConfigItemData, which splits the rest of the packet into an item and its
     * setting.
     */
    public static final int CMD_HB_CONFIG_ITEM_DATA = 0X67;// 返回设置项数据
    public static final int CMD_WORKING_STATE_DATA = 0X1A;  //设备状态信息（工作状态、充电状态、切换界面等）
    public static final int CMD_HB_NEW_STEP_DATA = 0X1B;  //每日新计步返回(测试)
    public static final int CMD_PRESSURE_TEST_DATA = 0X1D;  //压测数据

    /**
     * ATHeartRateData serves four keys: CMD_HEART_RATE, CMD_HEART_RATE_RECORD, CMD_HB_HEART_RATE
     * and this one.
     */
    public static final int CMD_MANUAL_HEART_RATE = 0X1F; //手动测量心率数据
    /**
     * Decoded first as ATMsgResponse, which parseData may replace with an ATMsgSummary.
     */
    public static final int CMD_MESSAGE_SUMMARY = 0x90; //消息概要信息

    //hulk mood record cmd
    public static final int CMD_MOOD_DATA = 0xC1; // 用于心情记录

    public static final int CMD_BURN_CODE_DATA = 0x62; // 返回固件燃烧数据情况（测试）

    //hulk 温度数据
    public static final int CMD_TEMPERATURE_DATA = 0x54;

    //命令模块映射
    private static Map<Integer, Class<? extends ATDeviceData>> mCommandMaps;

    // 初始化命令定义
    static {
        // HashMap.put replaces the entry for an equal key, so each command byte maps to exactly
        // one class and a later put with the same value, including an ATFileCmd value, would
        // silently win.
        Map<Integer, Class<? extends ATDeviceData>> defaultCommandMaps = new HashMap<>();
        //设备信息
        defaultCommandMaps.put(ATDataProfile.CMD_INFO, ATDeviceInfo.class);

        //日运动数据、小时运动数据
        defaultCommandMaps.put(ATDataProfile.CMD_STEP, ATStepSummary.class);
        defaultCommandMaps.put(ATDataProfile.CMD_STEP_DAY, ATStepSummary.class);

        //每天起立数据
        defaultCommandMaps.put(ATDataProfile.CMD_STAND_DATA, ATStandTimeSummary.class);

        //睡眠概要数据
        defaultCommandMaps.put(ATDataProfile.CMD_SLEEP, ATSleepData.class);

        //心率数据
        defaultCommandMaps.put(ATDataProfile.CMD_HEART_RATE, ATHeartRateData.class);


        //运动数据汇总
        defaultCommandMaps.put(ATDataProfile.CMD_RUNNING_STATUS, ATExerciseData.class);
        // The running and exercise commands share decoders: 0x72, 0xE2 and 0x14 go to
        // ATExerciseData, 0x73 and 0xE5 to ATExerciseHeartRate, and 0x7F and 0xE6 to
        // ATExerciseCalories.
        defaultCommandMaps.put(ATDataProfile.CMD_RUNNING_HEART_RATE, ATExerciseHeartRate.class);
        defaultCommandMaps.put(ATDataProfile.CMD_RUNNING_CALORIES, ATExerciseCalories.class);

        //运动汇总
        defaultCommandMaps.put(ATDataProfile.CMD_EXERCISE_NOTIFY, ATExerciseNotify.class);
        defaultCommandMaps.put(ATDataProfile.CMD_EXERCISE_DATA, ATExerciseData.class);
        defaultCommandMaps.put(ATDataProfile.CMD_EXERCISE_HEARTRATE, ATExerciseHeartRate.class);
        defaultCommandMaps.put(ATDataProfile.CMD_EXERCISE_CALORIES, ATExerciseCalories.class);
        //配速
        defaultCommandMaps.put(ATDataProfile.CMD_EXERCISE_SPEED, ATExerciseSpeed.class);

        //GSENSOR
        defaultCommandMaps.put(ATDataProfile.CMD_SENSOR, ATSensorData.class);
        defaultCommandMaps.put(ATDataProfile.CMD_LOG, ATLogData.class);

        //控制命令
        defaultCommandMaps.put(ATDataProfile.CMD_CONTROL, ATControlData.class);

        //FALCON 埋点数据
        defaultCommandMaps.put(ATDataProfile.CMD_BURIED_POINT, ATBuriedPointData.class);
        //放松引导记录
        defaultCommandMaps.put(ATDataProfile.CMD_MEDITATION, ATMeditationData.class);
        //血氧实时数据
        defaultCommandMaps.put(ATDataProfile.CMD_BLOOD_OXYGEN, ATBloodOxygenData.class);
        //睡眠报告
        defaultCommandMaps.put(ATDataProfile.CMD_SLEEP_REPORT, ATSleepReportData.class);
        //静息心率
        defaultCommandMaps.put(ATDataProfile.CMD_RESTING_HR, ATRestingHeartRate.class);
        //历史计步
        defaultCommandMaps.put(ATDataProfile.CMD_STEP_RECORD_HISTORY, ATStepRecordData.class);
        //充电记录
        defaultCommandMaps.put(ATDataProfile.CMD_CHARGE_RECORD, ATChargeRecordData.class);
        //上传完成
        defaultCommandMaps.put(ATDataProfile.CMD_UPLOAD_DONE, ATUploadDoneNotify.class);
        defaultCommandMaps.put(ATDataProfile.CMD_STEP_RECORD, ATStepRecordData.class);
        defaultCommandMaps.put(ATDataProfile.CMD_BACKLIGHT, ATBacklightData.class);
        defaultCommandMaps.put(ATDataProfile.CMD_BINDING_CONFIRM, ATPairConfirmRequest.class);

        //历史心率、血氧
        defaultCommandMaps.put(ATDataProfile.CMD_HEART_RATE_RECORD, ATHeartRateData.class);
        defaultCommandMaps.put(ATDataProfile.CMD_BLOOD_OXYGEN_RECORD, ATBloodOxygenData.class);
        // 表盘风格
        defaultCommandMaps.put(ATDataProfile.CMD_DIAL_STYLE, ATDialStyleData.class);
        // 表盘信息
        defaultCommandMaps.put(ATDataProfile.CMD_DIAL_INFO, ATDialInfo.class);
        //表盘同步结果
        defaultCommandMaps.put(ATDataProfile.CMD_DIAL_SYNC_STATUS, ATDialSyncStatusData.class);
        //表盘传输信息响应
        defaultCommandMaps.put(ATDataProfile.CMD_DIAL_INFO_RESP, ATDialInfoResp.class);




        defaultCommandMaps.put(ATDataProfile.CMD_IOT_DEVICE_INFO, ATIotDeviceInfo.class);

        //HULK
        defaultCommandMaps.put(ATDataProfile.CMD_HB_HEART_RATE, ATHeartRateData.class);
        defaultCommandMaps.put(ATDataProfile.CMD_HB_BURIED_POINT, ATBuriedPointSummary.class);
        defaultCommandMaps.put(ATDataProfile.CMD_HB_EXERCISE_SPEED, ATExerciseSpeed.class);
        defaultCommandMaps.put(ATDataProfile.CMD_HB_EXERCISE_STEP, ATExerciseStep.class);
        defaultCommandMaps.put(ATDataProfile.CMD_HB_EXERCISE_DATA, ATExerciseData.class); //本质上是一个总数据的表头。

        defaultCommandMaps.put(ATDataProfile.CMD_HB_BLOOD_OXYGEN, ATBloodOxygenData.class);


        defaultCommandMaps.put(ATDataProfile.CMD_HB_CONFIG_ITEM_DATA, ATConfigItemData.class);
        //设备状态信息
        defaultCommandMaps.put(ATDataProfile.CMD_WORKING_STATE_DATA, ATWorkStateData.class);
        //新计步
        defaultCommandMaps.put(ATDataProfile.CMD_HB_NEW_STEP_DATA, ATStepSummary.class);

        //压测数据
        defaultCommandMaps.put(ATDataProfile.CMD_PRESSURE_TEST_DATA, ATStressTestReport.class);



        // Each file-transfer step has a device-side and an app-side command, and both map to the
        // same class. The key is the ATFileCmd's getValue() number, which has to differ from every
        // CMD_ key above.
        defaultCommandMaps.put(ATFileCmd.DevGotFileList.getValue(), ATFileList.class);
        defaultCommandMaps.put(ATFileCmd.AppGotFileList.getValue(), ATFileList.class);
        defaultCommandMaps.put(ATFileCmd.DevGotFile.getValue(), ATFileDetails.class);
        defaultCommandMaps.put(ATFileCmd.AppGotFile.getValue(), ATFileDetails.class);
        defaultCommandMaps.put(ATFileCmd.DevPushFile.getValue(), ATFileSummary.class);
        defaultCommandMaps.put(ATFileCmd.AppPushFile.getValue(), ATFileSummary.class);
        defaultCommandMaps.put(ATFileCmd.DevSendFileConfirm.getValue(), ATFileConfirm.class);
        defaultCommandMaps.put(ATFileCmd.AppSendFileConfirm.getValue(), ATFileConfirm.class);
        defaultCommandMaps.put(ATFileCmd.DevCancel.getValue(), ATFileCancel.class);
        defaultCommandMaps.put(ATFileCmd.AppCancel.getValue(), ATFileCancel.class);
        defaultCommandMaps.put(ATFileCmd.DevSendFileCompleted.getValue(), ATFileCompleted.class);
        defaultCommandMaps.put(ATFileCmd.AppSendFileCompleted.getValue(), ATFileCompleted.class);

        //消息概要查询
        defaultCommandMaps.put(ATDataProfile.CMD_MESSAGE_SUMMARY, ATMsgResponse.class);
        //情绪记录
        defaultCommandMaps.put(ATDataProfile.CMD_MOOD_DATA,ATMoodSummary.class);

        defaultCommandMaps.put(ATDataProfile.CMD_BURN_CODE_DATA,ATBurnCodeData.class);
        //温度测量
        defaultCommandMaps.put(ATDataProfile.CMD_TEMPERATURE_DATA,ATTemperatureData.class);
        //手动心率测试
        defaultCommandMaps.put(ATDataProfile.CMD_MANUAL_HEART_RATE, ATHeartRateData.class);



        // Every registration must come before this line, because the map cannot be changed after
        // it.
        mCommandMaps = Collections.unmodifiableMap(defaultCommandMaps);
    }

    /**
     * Returns null for empty input or any exception, and ATUndefinedData for an unmapped first
     * byte. Otherwise it returns the decoded object with its broadcast id set. For example, data
     * starting 0xC0 builds ATControlData, and data starting 0x59 gives ATUndefinedData.
     */
    public static ATDeviceData parseData(byte[] data, String broadcastId) {
        if (data == null || data.length <= 0) return null;

        try {
            // Only the first byte selects the class, and the map keys are positive ints such as
            // 0xC0. Read as a signed Java byte, 0xC0 would be -64 and match no key.
            int cmd = ByteUtils.toUnsignedInt(data[0]);
            Class<? extends ATDeviceData> deviceData = mCommandMaps.get(cmd);
            if (deviceData != null) {
                // Every mapped class needs a public constructor taking byte[]. getConstructor
                // finds only public constructors and otherwise throws NoSuchMethodException, which
                // the catch turns into null.
                Constructor constructor = deviceData.getConstructor(byte[].class);
                ATDeviceData t = (ATDeviceData) constructor.newInstance(data);
                t.setBroadcastId(broadcastId);
                // When the options are MessageSummary or MessageState, the same bytes are decoded
                // again as ATMsgSummary. That object replaces the first one and gets its own
                // broadcast id.
                if (t instanceof ATMsgResponse){
                    ATMsgResponse msgResponse = (ATMsgResponse) t;
                    if(msgResponse.getOptions() == ATMsgOptions.MessageSummary || msgResponse.getOptions() == ATMsgOptions.MessageState){
                        ATMsgSummary summary = new ATMsgSummary(data);
                        summary.setBroadcastId(broadcastId);
                        return summary;
                    } else {
                        return t;
                    }
                } else if (t instanceof ATMoodSummary){
                    ATMoodSummary summary = (ATMoodSummary) t;
                    if (summary.getBatteries() != null && summary.getBatteries().size() >0){
                        // If the entry is not an ATDeviceData the cast throws ClassCastException,
                        // and the catch then returns null.
                        ATDeviceData deviceData1 = (ATDeviceData) summary.getBatteries().get(0);
                        deviceData1.setBroadcastId(broadcastId);
                        return deviceData1;
                    } else {
                        return t;
                    }
                } else {
                    return t;
                }
            } else {
                // Logs the command in hex, so 0x59 appears as 59. It still returns a wrapper, so
                // an unknown command yields a non-null object.
                Logger.log(null, "failed to create ATDeviceData obj,undefined:" + String.format("%X", cmd), 1);
                return new ATUndefinedData(data);
            }

        } catch (Exception e) {
            // Unlike the unmapped case, a failure during lookup, construction or unwrapping yields
            // null, so callers have to handle both outcomes.
            return null;
        }

    }
}
