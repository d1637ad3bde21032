package com.calrovia.plugin.ble.data.tracker;

import java.util.List;

/**
 * Exercise pace (0xE4, 0x12), laid out as ATExerciseStep with 2-byte values; bytes past dataSize are padding.
 */
public class ATExerciseSpeed extends ATExerciseSeries {

    public ATExerciseSpeed(byte[] data) {
        super(data, "speeds");
    }

    @Override
    protected int valueSize() {
        // Values are two bytes, big-endian unsigned, ranging 0–65535 each.
        return 2;
    }

    public List<Integer> getSpeeds() {
        return values;
    }
}
