/*
 * Maps the distance unit choice to a one-byte code: kilometers 0, miles 1.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * 公里 英里
 */
public enum ATDistanceFormat {
    Kilometer(0X00),
    Mile(0X01);


    private int command;
    ATDistanceFormat(int command)
    {
        this.command = command;
    }
    public int getCommand() {
        return command;
    }
}
