/*
 * Maps the two pair-confirm outcomes to the int values 0 and 1.
 */
package com.calrovia.plugin.ble.data.tracker;

public enum ATPairConfirmState {
    Success(0),
    Failure(1);

    private final int value;

    ATPairConfirmState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over values(). Any other number, such as 2, returns null, so callers must
     * check.
     */
    public static ATPairConfirmState getConfirmState(int value) {
        for (ATPairConfirmState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
