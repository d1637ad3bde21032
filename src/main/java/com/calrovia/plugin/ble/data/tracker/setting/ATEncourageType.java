/*
 * Lists goal kinds with their numeric values and offers two lookups, an exact value match and a
 * bit-flag scan.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

public enum ATEncourageType {
    None(0),
    Step(1),
    Calories(2),
    Distance(3),
    Sleep(4),
    StandingTime(5),
    ExerciseTime(6),
    ExerciseAmount(7),
    NumOfSwimming(64);

    private int value;

    ATEncourageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values fall back to Step rather than None, so 9 returns Step.
     */
    public static ATEncourageType getTargetState(int value) {
        ATEncourageType[] targetTypes = ATEncourageType.values();
        for (ATEncourageType type : targetTypes) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return Step;
    }

    /**
     * Bits are tested from the lowest up and the first set bit wins, so code 6 gives Calories. Bit
     * 64 maps to NumOfSwimming, ExerciseAmount is never returned, and 0 or only higher bits give
     * None.
     */
    public static ATEncourageType parseTargetType(int code) {
        if ((code & 1) == 1) {
            return Step;
        }
        if ((code & 2) == 2) {
            return Calories;
        }
        if ((code & 4) == 4) {
            return Distance;
        }
        if ((code & 8) == 8) {
            return Sleep;
        }
        if ((code & 16) == 16) {
            return StandingTime;
        }
        if ((code & 32) == 32) {
            return ExerciseTime;
        }
        if ((code & 64) == 64) {
            return NumOfSwimming;
        }
        return None;
    }
}
