/*
 * Lists step-data granularities, each with a numeric code.
 */
package com.calrovia.plugin.ble.data.tracker;

public enum ATStepType {
    /**
     * 总汇总
     */
    Summary(0x00),
    /**
     * 按小时
     */
    Hourly(0x01),
    /**
     * 按分钟
     */
    Minute(0x02);

    private int value;

    public int getValue() {
        return value;
    }

    ATStepType(int value) { this.value = value; }

    /**
     * Returns the constant whose code matches and falls back to Summary for an unknown code, e.g.
     * 5 gives Summary.
     */
    public static ATStepType getType(int value){
        for(ATStepType type : ATStepType.values()){
            if(type.getValue() == value){
                return type;
            }
        }
        return ATStepType.Summary;
    }

}
