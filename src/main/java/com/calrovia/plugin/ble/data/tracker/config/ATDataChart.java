/*
 * Maps integer codes to chart kinds; getChart scans values() in order and falls back to Unknown
 * for any unmatched code.
 */
package com.calrovia.plugin.ble.data.tracker.config;

public enum ATDataChart {
    Unknown(0),
    Step(1),
    Calories(2),
    StandingTime(3),
    ExerciseTime(4),
    Weather(5),
    HeartRate(6),
    Sleep(7),
    Music( 8);


    private int value;

    ATDataChart(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static   ATDataChart getChart(int value){
        for (ATDataChart chart : ATDataChart.values()){
            if(chart.getValue() == value){
                return chart;
            }
        }
        return Unknown;
    }

    /**
     * This changes the code on the shared constant, so later getChart lookups match the new code.
     */
    public void setValue(int value) {
        this.value = value;
    }

}
