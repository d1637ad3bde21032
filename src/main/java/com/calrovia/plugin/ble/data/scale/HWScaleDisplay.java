package com.calrovia.plugin.ble.data.scale;

/**
 * Display-test pattern, the second byte of the DisplayTesting command.
 */
public enum HWScaleDisplay {
    /**
     * The byte sent comes from the constructor argument, not from the ordinal.
     */
    Normal(0x00),
    AllOn(0x01),
    AllOff(0x02);

    private final int value;

    HWScaleDisplay(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
