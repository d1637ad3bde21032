package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Setting tags are identified by their numeric value. The values skip 0x1A-0x1F, 0x2E-0x2F, 0x32
 * and 0x40-0x7F, so a received value is not always a valid index.
 */
public enum  ATSettingTag {
    Unknown(0x0),   //未知类型
    Temperature(0x1),     //摄氏，华氏温度显示
    Vibration(0x2),         //震动设置
    Brightness(0x3),        //亮度设置
    RightSwipeDisplay(0x4),     //右滑的显示内容设置
    DistanceWeightHeightUnit(0x5),  //公制/英制
    DistanceUint(0x6),      //距离单位
    WeightUint(0x7),        //体重单位
    HeightUint(0x8),        //身高单位
    WeekFirstDay(0x9),      //一周的开始
    DialDisplay(0xA),       //表盘显示
    Time(0xB),              //手环时间
    LightSleepAwake(0xC),   //浅度睡眠和苏醒
    WalkStepLength(0xD),    //步行步长
    RunStepLength(0xE),     //跑步步长
    SportMainTarget(0xF),   //运动主要目标
    SportStepTarget(0x10),      //运动目标 -- 步数
    SportDistanceTarget(0x11),      //运动目标 -- 距离，单位米
    SportCaloriesTarget(0x12),      //运动目标 -- 卡路里，单位大卡
    NightMode(0x13),                //夜间模式
    NoDisturb(0x14),                //勿扰模式设置
    HeartRateWarning(0x15),         //高低心率提醒
    SedentaryReminder(0x16),        //久坐提醒
    Language(0x17),                 //语言设置
    SmartHeartRate(0x18),       //智能心率开关（本组需要判断）
    UserInfo(0x19),             //用户个人信息
    /**
     * After 0x19 the numbering jumps to 0x20, so nothing is defined for 0x1A to 0x1F.
     */
    BloodOxygen(0x20),          //智能血氧设置
    Remind(0x21),               //提醒
    Music(0x22),                //音乐播放
    DrinkRemind(0x23),          //喝水提醒
    MeditationRemind(0x24),     //冥想提醒
    HeartRateEnable(0x25),      //心跳开关
    TargetRemind(0x26),         //目标提醒
    SleepRespiratoryQuality(0x27),  //睡眠呼吸质量检测开关
    FemaleHealth(0x28),         //女性生理期
    PeriodReminder(0x29),
    Period2Reminder(0x2A),
    SportTarget(0x2B),         //设置运动目标（符合多个条件）入参为运动类型和对应的目标值
    ExerciseMinuteTarget(0x2C),//运动分钟数设置
    ActiveHourTarget(0x2D),   //活跃时数设置
    CustomPage(0x30), //自定义页面
    MainPage(0x31), //主页面
    WatchFaceSummary(0x33),  // 表盘显示摘要信息
    DeleteDial(0x34), // 删除表盘
    SleepPlan(0x35), // 睡眠计划
    SportTimeTarget(0x36), // 运动时间目标
    SportHrWarning(0x37), // 运动项心率报警
    TimeFormat(0x38), // 时间格式
    SleepRemind(0x39), //睡眠提醒设置
    HeartRateDetection(0x3A), // 自动心率检测间隔设置
    BrightnessTime(0x3B), // 亮度持续时间设置
    TemperatureControl(0x3C), // 温度控制设置
    ExerciseMode(0x3D), // 锻炼模式设置
    TakePictureControl(0x3E), // 拍照控制设置
    BrightScreen(0x3F),  //亮屏设置
    
    /**
     * These entries sit apart at 0x80 and above. They still fit in one unsigned byte.
     */
    TemperatureCompensation(0x80), //手环温度补偿参数  
    ManuallyTurnOnBloodOxygen(0x81);  //血氧测量设置
    
    
    private int value;
    public int getValue() {
        return value;
    }
    ATSettingTag(int tag) {
        this.value = tag;
    }
    /**
     * This does a linear search over values(). A value that matches no tag returns Unknown rather
     * than null, so callers never need a null check.
     */
    public static ATSettingTag getTag(int value) {
        for (ATSettingTag tag : ATSettingTag.values()) {
            if(tag.getValue() == value) {
                return tag;
            }
        }
        return ATSettingTag.Unknown;
    }
}
