package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Device working mode, matched by name ignoring case; Undefined when nothing matches.
 */
public enum ATDeviceMode {
    Undefined("undefined"),
    FactoryMode("factory mode");

    private final String value;

    ATDeviceMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * equalsIgnoreCase returns false for null, so a null or unknown string yields Undefined, never
     * null.
     */
    public static ATDeviceMode getMode(String value) {
        for (ATDeviceMode item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return Undefined;
    }
}
