package com.calrovia.plugin.ble.data.ecg;

/**
 * 心电数据类型
 */

public enum BTEcgDataType {
    I(0), II(1), V1(2), V2(3), V3(4), V4(5), V5(6), V6(7),
    // III, aVR, aVL, aVF 由I和II导联计算:
    //                III=II-I,
    //                aVR= - (I+II)/2
    //                aVL=I-II/2
    //                aVF=II-I/2
    III(8), AVR(9), AVL(10), AVF(11);

    private int value;

    public int getValue() {
        return value;
    }

    BTEcgDataType(int value) {
        this.value = value;
    }

    public static BTEcgDataType getType(int value) {
        BTEcgDataType[] types = BTEcgDataType.values();
        for (BTEcgDataType type : types) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return I;
    }
}
