/*
 * Wraps the list of scanned networks passed at construction. The reference is kept and returned
 * unchanged, so a null or empty list passes straight through to the caller.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.util.List;

/**
 * The networks found by a BluFi Wi-Fi scan.
 */
public class BFWifiScanSummary extends IDeviceData {

    private List<BFWifiScanItem> items;

    public BFWifiScanSummary(List<BFWifiScanItem> items) {
        this.items = items;
    }

    public List<BFWifiScanItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "BFWifiScanSummary{items=" + items + '}';
    }
}
