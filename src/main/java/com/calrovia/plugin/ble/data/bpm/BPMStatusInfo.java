/*
 * Decodes blood-pressure measurement status bits into integer flags, either from a 2-byte
 * little-endian packet through the constructor or from an int through parseA6Status. The two paths
 * use different bit layouts. The constructor packs pulse rate range into bits 3 and 4 and puts
 * measurement position at bit 5. parseA6Status gives each flag a single bit and adds
 * duplicate-bond and HSD flags. Each flag field holds 0 or 1, except pulseRateRange, which can
 * reach 3 through the constructor.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BPMStatusInfo {
    private int bodyMovement;
    private int cuffFit;
    private int irregularPulse;
    private int pulseRateRange;
    private int measurementPosition;
    private int duplicateBind;

    private int statusOfHSD;
    /**
     * Never filled by parsing; it is only set through setData and is shown by toString.
     */
    private byte[] data;

    public int getDuplicateBind() {
        return duplicateBind;
    }

    public void setDuplicateBind(int duplicateBind) {
        this.duplicateBind = duplicateBind;
    }

    public int getStatusOfHSD() {
        return statusOfHSD;
    }

    public void setStatusOfHSD(int statusOfHSD) {
        this.statusOfHSD = statusOfHSD;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The raw bytes are decoded here but are not stored in data.
     */
    public BPMStatusInfo(byte[] data) {
        parseMeasurementStatus(data);
    }

    public int getBodyMovement() {
        return bodyMovement;
    }

    public void setBodyMovement(int bodyMovement) {
        this.bodyMovement = bodyMovement;
    }

    public int getCuffFit() {
        return cuffFit;
    }

    public void setCuffFit(int cuffFit) {
        this.cuffFit = cuffFit;
    }

    public int getIrregularPulse() {
        return irregularPulse;
    }

    public void setIrregularPulse(int irregularPulse) {
        this.irregularPulse = irregularPulse;
    }

    public int getPulseRateRange() {
        return pulseRateRange;
    }

    public void setPulseRateRange(int pulseRateRange) {
        this.pulseRateRange = pulseRateRange;
    }

    public int getMeasurementPosition() {
        return measurementPosition;
    }

    public void setMeasurementPosition(int measurementPosition) {
        this.measurementPosition = measurementPosition;
    }

    @Override
    public String toString() {
        return "BPMeasurementStatus{" + ",bodyMovement=" + bodyMovement + ", cuffFit=" + cuffFit + ", irregularPulse=" + irregularPulse + ", pulseRateRange=" + pulseRateRange + ", measurementPosition=" + measurementPosition + ", duplicateBind=" + duplicateBind + ", statusOfHSD=" + statusOfHSD + ", data=" + Arrays.toString(data) + '}';
    }

    private void parseMeasurementStatus(byte[] data) {
        // Null input or fewer than two bytes leave every flag at 0. Only the first two bytes are
        // read.
        if (data == null || data.length < 2) {
            return;
        }

        if (data.length >= 2) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The unsigned 16-bit value is tested bit by bit. duplicateBind and statusOfHSD are
            // not set here and stay 0.
            int statusInt = ByteUtils.toUnsigned(byteBuffer.getShort());

            bodyMovement = statusInt & 0x0001;
            cuffFit = (statusInt & 0x0002) >> 1;
            irregularPulse = (statusInt & 0x0004) >> 2;
            // Bits 3 and 4 combine into a range code from 0 to 3, with bit 4 worth two: bit 3
            // alone gives 1, bit 4 alone gives 2, and both give 3.
            int t1 = (statusInt & 0x0008) >> 3;
            int t2 = (statusInt & 0x0010) >> 4;
            pulseRateRange = t1 + 2 * t2;
            measurementPosition = (statusInt & 0x0020) >> 5;
        } else {
            int statusInt = ByteUtils.toUnsigned(data[0]);
            // bit0, Body Movement Detection Flag
            bodyMovement = statusInt & 0x0001;

            // bit1, Cuff Fit Detection Flag
            cuffFit = (statusInt & 0x0002) >> 1;

            // bit2, Irregular Pulse Detection Flag
            irregularPulse = (statusInt & 0x0004) >> 2;

            // bit3 & bit4, Pulse Rate Range Detection Flag
            int t1 = (statusInt & 0x0008) >> 3;
            int t2 = (statusInt & 0x0010) >> 4;
            pulseRateRange = t1 + 2 * t2;

            // bit5, Measurement Position Detection Flag
            measurementPosition = (statusInt & 0x0020) >> 5;
        }
    }

    /**
     * Passing null to the constructor skips byte parsing, so every field starts at 0 before the
     * bits are copied in. For example, msgStatus 0x28 gives pulseRateRange 1, duplicateBind 1 and
     * measurementPosition 0, while the same bits through the constructor give pulseRateRange 1 and
     * measurementPosition 1. Bits above 6 are ignored.
     */
    public static BPMStatusInfo parseA6Status(int msgStatus) {
        BPMStatusInfo deviceStatus = new BPMStatusInfo(null);

        // bit0, Body Movement Detection Flag
        deviceStatus.bodyMovement = msgStatus & 0x0001;

        // bit1, Cuff Fit Detection Flag
        deviceStatus.cuffFit = (msgStatus & 0x0002) >> 1;

        // bit2, Irregular Pulse Detection Flag
        deviceStatus.irregularPulse = (msgStatus & 0x0004) >> 2;

        // bit3, Pulse Rate Range Detection Flag
        deviceStatus.pulseRateRange = (msgStatus & 0x0008) >> 3;

        // bit4, Measurement Position Detection Flag
        deviceStatus.measurementPosition = (msgStatus & 0x0010) >> 4;

        // bit5, Duplicate Bond Detection Flag
        deviceStatus.duplicateBind = (msgStatus & 0x0020) >> 5;

        // bit6, Status of HSD-Integration Flag
        deviceStatus.statusOfHSD = (msgStatus & 0x0040) >> 6;

        return deviceStatus;
    }
}
