/*
 * Enumerates six device connection modes, from data sync and pairing to upgrade and chip burning.
 */
package com.calrovia.plugin.ble.link.gatt;

/**
 * 设备连接模式
 **/
public enum ConnectionMode {

    /**
     * 连接；同步数据
     */
    Sync,

    /**
     * 绑定配对
     */
    Pair,

    /**
     * 指令升级，固件升级
     */
    Upgrade,
    Connect,
    PairToSync,

    /**
     * 芯片烧录
     */
    BurnCode
}
