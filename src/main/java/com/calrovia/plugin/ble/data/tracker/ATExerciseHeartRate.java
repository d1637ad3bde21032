package com.calrovia.plugin.ble.data.tracker;

import java.util.List;

/**
 * Exercise heart rate (0xE5, 0x73), laid out as ATExerciseStep with one heart-rate byte per value.
 */
public class ATExerciseHeartRate extends ATExerciseSeries {

    public ATExerciseHeartRate(byte[] data) {
        super(data, "heartRates");
    }

    @Override
    protected int valueSize() {
        // Values are one unsigned byte each, so heart rates range 0–255.
        return 1;
    }

    public List<Integer> getHeartRates() {
        return values;
    }
}
