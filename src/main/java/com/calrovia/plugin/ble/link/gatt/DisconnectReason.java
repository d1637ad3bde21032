/*
 * Reasons a link ended, each given an integer code when the constant is built.
 */
package com.calrovia.plugin.ble.link.gatt;

public enum DisconnectReason
{
    Unknown(0),
    Abnormal(1),
    Cancel(2),
    Request(3),
    Close(4);

    private int value;

    private DisconnectReason(int newValue){
        value=newValue;
    }

}
