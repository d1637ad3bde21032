/*
 * Lists the read requests a glucose meter accepts, each with the int that BGQuerySetting.getCmd
 * reports for it.
 */
package com.calrovia.plugin.ble.data.bgm;

/**
 * 血糖读取的指令
 */
public enum BGQueryCmd {
    SN(0x7755), // 读SN
    Unit(0xAA55), //读单位
    Version(0x6655), //读版本号
    HistoricalData(0xDD55); // 读取历史数据

    private int value;

    BGQueryCmd(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
