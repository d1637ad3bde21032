/*
 * Parses a device data reply into either a BPM error report or a status summary, chosen by the
 * command that the base constructor has already read.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.bpm.BPMErrorInfo;
import com.calrovia.plugin.ble.data.bpm.BPMStatusSummary;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;

public class DeviceDataMsg extends ScaleMsg {
    private IDeviceData data;


    public IDeviceData getData() {
        return data;
    }

    public DeviceDataMsg(byte[] raw) {
        super(raw);
    }


    /**
     * Runs from the base constructor with the content after the command. Empty content, or any
     * command other than the two checked, leaves data null.
     */
    @Override
    public void decode(byte[] raw) {
        if (raw == null || raw.length == 0) {
            return;
        }

        if (LSScaleCmd.ErrorStatus.getValue() == cmd) {
            data = new BPMErrorInfo(raw);
        } else if (LSScaleCmd.MeasurementStatus.getValue() == cmd) {
            data = new BPMStatusSummary(raw);
        }

    }



}
