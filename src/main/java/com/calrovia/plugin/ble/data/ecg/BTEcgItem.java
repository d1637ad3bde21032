/*
 * Holds one ECG sample: its lead type, resolved from a numeric code through BTEcgDataType.getType,
 * plus a raw and a processed value.
 */
package com.calrovia.plugin.ble.data.ecg;

/**
 * 心电数据项
 */

public class BTEcgItem {

    /** 模拟值基数 */
    private static final int BASE_VALUE = 4096 / 2;

    /** 导联类型 */
    private BTEcgDataType type;

    /** 数值 */
    private int value;

    /** 原始数值 */
    private int srcValue;

    public int getSrcValue() {
        return srcValue;
    }

    public void setSrcValue(int srcValue) {
        this.srcValue = srcValue;
    }

    public BTEcgDataType getType() {
        return type;
    }

    public void setType(BTEcgDataType type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }


    @Override
    public String toString() {
        return "EcgItem{" +
                ", type=" + type +
                ", value=" + value +
                ", srcValue=" + srcValue +
                '}';
    }

    /**
     * The arguments come in the order type, srcValue, value, which differs from the field order;
     * an unknown type code becomes lead I.
     */
    public BTEcgItem(int type, int srcValue, int value) {
        this.type = BTEcgDataType.getType(type);
        this.srcValue = srcValue;
        this.value = value;
    }
}
