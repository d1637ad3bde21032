/*
 * Holds a count and a list of blood glucose readings together as one device data object.
 */
package com.calrovia.plugin.ble.data.bgm;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.util.List;

/**
 * 血糖仪数据列表
 */
public class BGDataSummary extends IDeviceData {
    /**
     * 数据数量
     */
    private int size;
    /**
     *  血糖数据列表
     */
    private List<BloodGlucose> items;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<BloodGlucose> getItems() {
        return items;
    }

    public void setItems(List<BloodGlucose> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "BGDataSummary{" +
                ", size=" + size +
                ", items=" + items +
                '}';
    }

    /**
     * Stores the given list reference as is; size is taken separately, and nothing here checks
     * that it equals items.size().
     */
    public BGDataSummary(int size, List<BloodGlucose> items) {
        this.size = size;
        this.items = items;
    }
}
