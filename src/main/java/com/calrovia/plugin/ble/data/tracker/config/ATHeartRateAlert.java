/*
 * Holds the heart-rate alert switches and the maximum heart rate for any of the tags the caller
 * passes in. It decodes three value bytes from a settings record and encodes them back under that
 * same tag, so one class serves several alert records.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * Heart-rate alert item (HeartRateWarning 0x15, HeartRateEnable 0x25, SportHrWarning 0x37):
 * enable-all byte, max-alert enable byte, max heart rate byte.
 */
public class ATHeartRateAlert extends ATConfigItem {

    private boolean enableAll;
    private boolean enableMaxAlert;
    private int maxHeartRate;

    public ATHeartRateAlert(int type, byte[] payload) {
        // The type comes from the caller and is not fixed, so the record is written back under the
        // tag it was read from.
        this.type = type;
        // A payload shorter than 3 bytes sets no fields, leaving both flags false and the rate 0.
        if (payload == null || payload.length < 3) {
            return;
        }
        enableAll = ByteUtils.toUnsignedInt(payload[0]) == 1;
        enableMaxAlert = ByteUtils.toUnsignedInt(payload[1]) == 1;
        // The rate is kept as the converted int of one byte and is not range-checked.
        maxHeartRate = ByteUtils.toUnsignedInt(payload[2]);
    }

    public boolean isEnableAll() {
        return enableAll;
    }

    public void setEnableAll(boolean enableAll) {
        this.enableAll = enableAll;
    }

    public boolean isEnableMaxAlert() {
        return enableMaxAlert;
    }

    public void setEnableMaxAlert(boolean enableMaxAlert) {
        this.enableMaxAlert = enableMaxAlert;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    @Override
    public String toString() {
        return "ATHeartRateAlert{" +
                "type=" + type +
                ", enableAll=" + enableAll +
                ", enableMaxAlert=" + enableMaxAlert +
                ", maxHeartRate=" + maxHeartRate +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The length byte 3 counts the two flags and the rate; a rate such as 180 is written as
        // byte 0xB4 and keeps only its low 8 bits.
        return new byte[]{(byte) type, 0x03, (byte) (enableAll ? 1 : 0), (byte) (enableMaxAlert ? 1 : 0),
                (byte) maxHeartRate};
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 1;
    }
}
