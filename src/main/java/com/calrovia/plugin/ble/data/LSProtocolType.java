/*
 * Names the protocol families a device may speak, with Unknown first as the fallback, for code
 * elsewhere to branch on.
 */
package com.calrovia.plugin.ble.data;

public enum LSProtocolType {

    Unknown,
    A2,
    A3,
    Universal,
    A4,
    Kitchen,
    BPMStart,
    A3_1,
    A5,
    WechatActivityTracker,
    WechatCallAT,
    WechatScale,
    WechatGlucoseMeter,
    Upgrade,
    UpgradeOfApollo,
    A3_3,
    A6,

    Wechat,
    Standard,
    OP,
    BloodGlucoseMeter,
    Blufi,
    Ecg,
    Hw,
    Cavo,
    CavoDfu,
    Test
}
