package com.calrovia.plugin.ble.data.ecg;

/**
 * Record mode reported in bits 2-3 of the ECG state flag (the EcgMode values); Undefined when the
 * device is not monitoring.
 */
public enum EcgRecordMode {
    /**
     * Two flag bits give only 0 to 3, so -1 never clashes with a reported mode.
     */
    Undefined(-1),
    Normal(0x00),
    Preview(0x01),
    Timing(0x02),
    Continuous(0x03);

    private final int value;

    EcgRecordMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give Undefined.
     */
    public static EcgRecordMode getMode(int value) {
        for (EcgRecordMode mode : EcgRecordMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return Undefined;
    }
}
