package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Watch-face style, 1-based; the command value is the index sent in the dial frames.
 */
public enum ATDialStyle {
    Style1(1),
    Style2(2),
    Style3(3),
    Style4(4),
    Style5(5);

    private final int value;

    ATDialStyle(int value) {
        this.value = value;
    }

    public int getCommand() {
        return value;
    }

    /**
     * Matches the 1-based command value, not the ordinal; anything outside 1 to 5 returns null.
     */
    public static ATDialStyle getIndex(int value) {
        for (ATDialStyle item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
