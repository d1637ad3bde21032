/*
 * Holds one watchface element as a type plus an integer data value. The list constructor derives
 * that value by OR-ing the codes of the given display options, while the other constructors take
 * the value directly or leave it 0.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import java.util.List;

/***
 * An element of the watchface
 */
public class ATWatchFaceElement {
    /**
     * Element type of the watchface
     */
    private WFElementType dataType;
    /**
     * Watchface element data, a bit field combined from the display items
     */
    private int dataValue = 0;
    /***
     * Display items of the watchface element
     */
    private List<WFElementOptions> items;

    /**
     * Defaults to HiddenInfo with dataValue 0 and no item list.
     */
    public ATWatchFaceElement() {
        dataType = WFElementType.HiddenInfo;
    }

    public ATWatchFaceElement(WFElementType dataType, int dataValue) {
        this.dataType = dataType;
        this.dataValue = dataValue;
    }

    public ATWatchFaceElement(WFElementType dataType, List<WFElementOptions> elements) {
        this.dataType = dataType;
        // The caller's list is stored by reference, so later changes to it show in toString but do
        // not update dataValue.
        this.items = elements;
        // A null or empty list leaves dataValue at 0; for example Time (0x02) and HeartRate (0x04)
        // give 0x02 | 0x04 = 0x06.
        if (elements != null && elements.size() > 0) {
            int tempData = 0;
            for (WFElementOptions element : elements) {
                tempData |= element.getValue();
            }
            this.dataValue = tempData;
        }
    }

    public WFElementType getDataType() {
        return dataType;
    }

    public void setDataType(WFElementType dataType) {
        this.dataType = dataType;
    }

    public int getDataValue() {
        return dataValue;
    }

    public void setDataValue(int dataValue) {
        this.dataValue = dataValue;
    }

    @Override
    public String toString() {
        return "ATWatchFaceElement{" +
                "dataType=" + dataType +
                ", dataValue=" + dataValue +
                ", items=" + items +
                '}';
    }
}
