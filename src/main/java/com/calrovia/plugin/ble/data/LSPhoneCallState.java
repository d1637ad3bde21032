/*
 * Phone call states, each with a wire value that differs from its ordinal.
 */
package com.calrovia.plugin.ble.data;

public enum LSPhoneCallState {
    /**
     * Use getValue rather than ordinal(): Idle is declared last but has value 0x01 and Offhook
     * 0x02.
     */
    Ringing(0x00),
    Offhook(0x02),
    Idle(0x01);

    private int value;

    public int getValue() {
        return value;
    }

    LSPhoneCallState(int value){
        this.value = value;
    }
}
