/*
 * Pairs an exercise type with an on/off flag for automatic recognition; both values are fixed at
 * construction and exposed read-only.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.tracker.ATExerciseType;

public class ATAutoRecognitionItem {
    private boolean enable;
    private ATExerciseType type;


    public ATAutoRecognitionItem(boolean enable, ATExerciseType type) {
        this.enable = enable;
        this.type = type;
    }

    public boolean isEnable() {
        return enable;
    }

    public ATExerciseType getType() {
        return type;
    }
}
