package com.calrovia.plugin.ble.data.tracker;

/**
 * Watch-face transfer state, one byte of the 0xB9 frame; Sent is also pushed to the device as the 0xB9 confirm.
 */
public enum ATDialSyncStatus {
    Sent(0),
    VerifyFailure(1),
    InstallFailure(2),
    InstallSuccess(3),
    CancelConfirm(4);

    private final int value;

    ATDialSyncStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * This returns null for any value outside 0–4.
     */
    public static ATDialSyncStatus getDialSyncStatus(int value) {
        for (ATDialSyncStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
