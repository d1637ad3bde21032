/*
 * Lists the kinds of watchface element, each with a fixed numeric code from 0 to 3 returned by
 * getValue. HiddenInfo is the default type of a new element.
 */
package com.calrovia.plugin.ble.data.tracker.config;

public enum WFElementType {
    /***
     * Hidden information
     */
    HiddenInfo(0),
    /***
     * Color information
     */
    ColorInfo(1),
    /***
     * Spacing information
     */
    SpaceInfo(2),
    /***
     * Configuration Information
     */
    ConfigInfo(3);
    private int value;

    public int getValue() {
        return value;
    }

    WFElementType(int value) {
        this.value = value;
    }
}
