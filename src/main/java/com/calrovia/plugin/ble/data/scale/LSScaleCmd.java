package com.calrovia.plugin.ble.data.scale;

/**
 * Command codes for the scale protocol. The codes are not in numeric order (0x100a sits after
 * 0x1005), so match on the value rather than the position.
 */
public enum LSScaleCmd {
    Unknown(0x00),//未知

    RegisterDeviceID(0x01),//注册设备ID
    ResponseDeviceID(0x02),//注册设备ID响应

    Binding(0x03),//绑定
    ResponseBind(0x04),//绑定响应

    Unbinding(0x05),//解绑
    ResponseUnbind(0x06),//解绑响应

    RequestAuth(0x07),//请求认证
    ResponseAuth(0x08),//请求认证响应

    RequestInit(0x09),//请求初始化
    ResponseInit(0x0A),//请求初始化响应

    ResponseSetting(0x1000),//回复秤下行配置

    PushUserInfo(0x1001),//推送用户信息
    PushScaleTime(0x1002),//推送秤时间
    PushTarget(0x1003),//推送目标
    PushUnit(0x1004),//推送单位
    PushClearData(0x1005),//清除数据
    PushReset(0x100a),//重置
    PushFormula(0x1006),//推送公式
    PushHeartRateSwitch(0x1007),//推送心率开关
    PushWifiConfig(0x100b),//推送wifi配网信息
    PushBpmTime(0x1102), //推送血压时间
    ResponseSettingInfo(0x2000),//回复秤设置信息

    UserInfo(0x2001),//用户信息
    TargetInfo(0x2003),//目标信息
    UnitInfo(0x2004),//单位信息

    MeasurementStatus(0x2102),//测量状态
    ErrorStatus(0x2103),//错误信息

    SyncingData(0x4801),//同步数据
    MeasureData(0x4802),//测量数据
    HeartbeatData(0x4803),//心跳数据

    SyncingDataBpm(0x4901),//同步血压数据
    MeasureDataBpm(0x4902),//测量血压数据

    StartMeasuring(0x4905),//开始测量
    StartMeasuringResp(0x4906),//确认响应

    BloodOxygenData(0x4A02),//血氧数据
    PlethysmogramData(0x4A04),//体积描记图数据
    PushPulseWaveState(0x1101), //推送脉搏波状态
    ResponseSettingBpm(0x1100), //回复血压下行配置
    TemperatureData(0x4b02);      //体温仪数据


    private int value;

    private LSScaleCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    /**
     * Linear lookup by code. An unmatched code returns Unknown, never null, and Unknown itself
     * maps to 0x00.
     */
    public static LSScaleCmd getScaleCmd(int code) {
        for (LSScaleCmd cmd : LSScaleCmd.values()) {
            if (cmd.getValue() == code) {
                return cmd;
            }
        }
        return LSScaleCmd.Unknown;
    }
}
