/*
 * Holds a device state code and a results flag, either given directly or read from a packet.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BPMStatusSummary extends IDeviceData {
    private int state;
    private boolean results;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isResults() {
        return results;
    }

    public void setResults(boolean results) {
        this.results = results;
    }

    @Override
    public String toString() {
        return "BPMStatus{" +
                "state=" + state +
                ", results=" + results +
                '}';
    }

    public BPMStatusSummary(int state, boolean results) {
        this.state = state;
        this.results = results;
    }

    /**
     * Only the first byte is read, as the unsigned state. results is not taken from the bytes and
     * stays false. Null or empty input leaves state at 0 but still keeps srcData.
     */
    public BPMStatusSummary(byte[] srcData) {
        this.srcData = srcData;
        if (srcData == null || srcData.length <= 0) {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        state = toUnsignedInt(byteBuffer.get());

    }
}
