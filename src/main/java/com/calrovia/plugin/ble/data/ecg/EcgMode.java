package com.calrovia.plugin.ble.data.ecg;

/**
 * ECG monitoring mode, the first byte of the SampleSwitch payload.
 */
public enum EcgMode {
    Normal(0x00),
    Preview(0x01),
    Timing(0x02),
    Continuous(0x03);

    private final int value;

    EcgMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give Normal.
     */
    public static EcgMode getMode(int value) {
        for (EcgMode mode : EcgMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        // An unknown value cannot be told apart from a real Normal (0x00).
        return Normal;
    }
}
