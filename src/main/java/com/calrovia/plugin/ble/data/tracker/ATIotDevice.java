/*
 * Plain mutable holder for one IoT node: index, node state, working state and name. Each is set
 * only through its setter and stays at 0 or null until then; nothing here parses bytes.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATIotDevice {

    private int index;
    private int nodeState;
    private int workingState;
    private String name;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getNodeState() {
        return nodeState;
    }

    public void setNodeState(int nodeState) {
        this.nodeState = nodeState;
    }

    public int getWorkingState() {
        return workingState;
    }

    public void setWorkingState(int workingState) {
        this.workingState = workingState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Prints name without quotes, so a null name shows as the text null.
     */
    @Override
    public String toString() {
        return "ATIotDevice{" +
                "index=" + index +
                ", nodeState=" + nodeState +
                ", workingState=" + workingState +
                ", name=" + name +
                '}';
    }
}
