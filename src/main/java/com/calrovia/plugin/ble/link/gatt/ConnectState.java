/*
 * Connection states, each with an integer code. fromValue finds a code's state by scanning all
 * values and returns Unknown when nothing matches, for example for code 4.
 */
package com.calrovia.plugin.ble.link.gatt;

public enum ConnectState
{
    Unknown(0),
    Connecting(1),
    ConnectGatt(2),
    ConnectSuccess(3),
    Disconnected(5);

    private int value;

    private ConnectState(int newValue){
        value=newValue;
    }

    public int getValue(){
        return value;
    }

    public static ConnectState fromValue(int newValue){
        ConnectState[] values = ConnectState.values();
        for (ConnectState state:values){
            if (state.getValue()==newValue){
                return state;
            }
        }
        return Unknown;
    }

}
