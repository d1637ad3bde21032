package com.calrovia.plugin.ble.link;

/**
 * Each kind of operation carries a fixed code from 0 to 6.
 */
public enum OperationType {

    Unknown(0),

    Read(1),   // read data from ble device

    Write(2),  // active send data to ble device

    Enable(3), // enable data notification from ble device

    Disable(4),// disable data notification from ble device

    FileUpdating(5),

    CancelFileUpdating(6);

    private OperationType(int value) {
        this.value = value;
    }

    /**
     * The initializer runs before the constructor body, so the constructor's value is the one
     * kept.
     */
    private int value = 0;
}
