/*
 * Groups heart-rate and temperature readings into two lists that start empty. parse does nothing
 * with the raw bytes, so both lists hold only what callers add or set, and toString prints them.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.util.ArrayList;
import java.util.List;

public class ATHeartRateSummary extends ATDeviceData {
    /**
     * Initialised eagerly, so getHeartRates and getTemperatures return an empty list rather than
     * null unless a setter replaces it.
     */
    private List<ATHeartRateData> heartRates = new ArrayList<ATHeartRateData>();
    private List<ATTemperatureData> temperatures = new ArrayList<ATTemperatureData>();

    public List<ATHeartRateData> getHeartRates() {
        return heartRates;
    }

    public void setHeartRates(List<ATHeartRateData> heartRates) {
        this.heartRates = heartRates;
    }

    public List<ATTemperatureData> getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(List<ATTemperatureData> temperatures) {
        this.temperatures = temperatures;
    }

    @Override
    public String toString() {
        return "ATHeartRateSummary{" +
                ", heartRates=" + heartRates +
                ", temperatures=" + temperatures +
                '}';
    }

    public ATHeartRateSummary(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] srcData) {
    }
}
