package com.calrovia.plugin.ble.data;

/**
 * Firmware/file upgrade states sent as the int state of the push-state callbacks.
 */
public enum LSUpgradeState {
    Unknown(0x00),
    Upgrading(0x01),
    UpgradeSuccess(0x02),
    UpgradeFailure(0x03),
    EnterUpgradeMode(0x04);

    private final int value;

    LSUpgradeState(int value) {
        this.value = value;
    }

    /**
     * The int sent as the push-state callback state; getUpgradeState maps it back.
     */
    public int getValue() {
        return value;
    }

    /**
     * Values with no matching state give Unknown.
     */
    public static LSUpgradeState getUpgradeState(int value) {
        for (LSUpgradeState state : LSUpgradeState.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        // An unmatched value and a real 0x00 both give Unknown, so the two cannot be told apart.
        return Unknown;
    }
}
