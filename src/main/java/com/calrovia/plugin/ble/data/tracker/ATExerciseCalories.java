package com.calrovia.plugin.ble.data.tracker;

import java.util.List;

/**
 * Exercise calories (0xE6, 0x7F), laid out as ATExerciseStep with 2-byte values.
 */
public class ATExerciseCalories extends ATExerciseSeries {

    public ATExerciseCalories(byte[] data) {
        super(data, "calories");
    }

    @Override
    protected int valueSize() {
        // Values are two bytes, big-endian unsigned, ranging 0–65535.
        return 2;
    }

    public List<Integer> getCalories() {
        return values;
    }
}
