package com.calrovia.plugin.ble.data.ecg;

/**
 * Lead-off state of one electrode: true when its bit is set in the lead-off word.
 */
public class BTElectrodeState {

    private BTElectrode electrode;
    private boolean leadOff;

    /**
     * The fields are private and have no setters, so a state is fixed once built.
     */
    public BTElectrodeState(BTElectrode electrode, boolean leadOff) {
        this.electrode = electrode;
        this.leadOff = leadOff;
    }

    public BTElectrode getElectrode() {
        return electrode;
    }

    public boolean isLeadOff() {
        return leadOff;
    }

    @Override
    public String toString() {
        return "BTElectrodeState{electrode=" + electrode + ", leadOff=" + leadOff + '}';
    }
}
