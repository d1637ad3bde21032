/*
 * Decodes a 16-bit feature bitmask into six support flags, one for each of bits 0 to 5 in order.
 * The constructor does all the work. The setters only overwrite single flags afterwards, and
 * toString reports the same six flags.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteOrder;

public class BPMFeature {
    private boolean isSupportBodyMovement;
    private boolean isSupportCuffFit;
    private boolean isSupportIrregularPulse;
    private boolean isSupportPulseRateRange;
    private boolean isSupportMeasurementPosition;
    private boolean isSupportMultipleBond;

    public BPMFeature(byte[] data) {
        // Null or empty input returns early and leaves all six flags false.
        if (data == null || data.length <= 0) return;
        // The value is decoded as little-endian by ByteUtils.bytesToShort. Only bits 0 to 5 are
        // tested below, so higher bits have no effect.
        short featureValue = ByteUtils.bytesToShort(data, ByteOrder.LITTLE_ENDIAN);
        // Each flag is true when its bit is set. For example, 0x0021 sets isSupportBodyMovement
        // (bit 0) and isSupportMultipleBond (bit 5) and leaves the rest false. Unlike the
        // BPMStatusInfo constructor, pulse rate range here is the single bit 3 and measurement
        // position is bit 4, the same layout that parseA6Status uses.
        isSupportBodyMovement = (featureValue & 0x0001) == 0x0001;
        isSupportCuffFit = (featureValue & 0x0002) == 0x0002;
        isSupportIrregularPulse = (featureValue & 0x0004) == 0x0004;
        isSupportPulseRateRange = (featureValue & 0x0008) == 0x0008;
        isSupportMeasurementPosition = (featureValue & 0x0010) == 0x0010;
        isSupportMultipleBond = (featureValue & 0x0020) == 0x0020;
    }

    public boolean isSupportBodyMovement() {
        return isSupportBodyMovement;
    }

    public void setSupportBodyMovement(boolean supportBodyMovement) {
        isSupportBodyMovement = supportBodyMovement;
    }

    public boolean isSupportCuffFit() {
        return isSupportCuffFit;
    }

    public void setSupportCuffFit(boolean supportCuffFit) {
        isSupportCuffFit = supportCuffFit;
    }

    public boolean isSupportIrregularPulse() {
        return isSupportIrregularPulse;
    }

    public void setSupportIrregularPulse(boolean supportIrregularPulse) {
        isSupportIrregularPulse = supportIrregularPulse;
    }

    public boolean isSupportPulseRateRange() {
        return isSupportPulseRateRange;
    }

    public void setSupportPulseRateRange(boolean supportPulseRateRange) {
        isSupportPulseRateRange = supportPulseRateRange;
    }

    public boolean isSupportMeasurementPosition() {
        return isSupportMeasurementPosition;
    }

    public void setSupportMeasurementPosition(boolean supportMeasurementPosition) {
        isSupportMeasurementPosition = supportMeasurementPosition;
    }

    public boolean isSupportMultipleBond() {
        return isSupportMultipleBond;
    }

    public void setSupportMultipleBond(boolean supportMultipleBond) {
        isSupportMultipleBond = supportMultipleBond;
    }

    @Override
    public String toString() {
        return "BloodPressureFeature [isSupportBodyMovement=" + isSupportBodyMovement + ", isSupportCuffFit="
                + isSupportCuffFit + ", isSupportIrregularPulse=" + isSupportIrregularPulse
                + ", isSupportPulseRateRange=" + isSupportPulseRateRange + ", isSupportMeasurementPosition="
                + isSupportMeasurementPosition + ", isSupportMultipleBond=" + isSupportMultipleBond + "]";
    }
}
