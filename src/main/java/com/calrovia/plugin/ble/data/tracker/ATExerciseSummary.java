/*
 * Holds a list of ATExerciseData items for an exercise summary. Its parse override is empty, so
 * the list stays empty until a caller fills it through setItems or the list returned by getItems.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.util.ArrayList;
import java.util.List;

public class ATExerciseSummary extends ATDeviceData {
    private List<ATExerciseData> items = new ArrayList<ATExerciseData>();

    public List<ATExerciseData> getItems() {
        return items;
    }

    public void setItems(List<ATExerciseData> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATExerciseSummary{" +
                "items=" + items +
                '}';
    }

    public ATExerciseSummary(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] srcData) {
    }
}
