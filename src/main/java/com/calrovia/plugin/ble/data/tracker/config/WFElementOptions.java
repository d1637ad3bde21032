package com.calrovia.plugin.ble.data.tracker.config;

/**
 * Values are consecutive codes from 1 to 9, not single bits. ORing them, as ATWatchFaceElement
 * does with its item values, would mix codes: Date | Time gives 0x03, the code for Power.
 */
public enum WFElementOptions {
    /***
     * Date
     */
    Date(0x01),
    /***
     * Time
     */
    Time(0x02),
    /***
     * Power
     */
    Power(0x03),
    /***
     * Heart rate
     */
    HeartRate(0x04),
    /***
     * Exercise time
     */
    ExerciseTime(0x05),
    /***
     * Active time
     */
    ActiveTime(0x06),
    /***
     * Step value
     */
    Step(0x07),
    /***
     * Weather
     */
    Weather(0x08),
    /***
     * Bluetooth
     */
    Bluetooth(0x09);
    private int value;

    public int getValue() {
        return value;
    }

    WFElementOptions(int value) {
        this.value = value;
    }
}
