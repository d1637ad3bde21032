package com.calrovia.plugin.ble.data.ecg;

/**
 * ECG electrodes, each a bit of the 16-bit lead-off word of the ECG frame (bits 0 to 9 in this
 * order).
 */
public enum BTElectrode {
    L(0x0001),
    F(0x0002),
    C1(0x0004),
    C2(0x0008),
    C3(0x0010),
    C4(0x0020),
    C5(0x0040),
    C6(0x0080),
    R(0x0100),
    N(0x0200);

    private final int value;

    BTElectrode(int value) {
        this.value = value;
    }

    /**
     * A bit mask: the electrode is off when (word & getValue()) != 0.
     */
    public int getValue() {
        return value;
    }
}
