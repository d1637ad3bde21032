/*
 * Builds sample tracker packets. For a given ATDataType, createDataPacket picks a hyphen-separated
 * hex frame, strips the hyphens, converts it with ByteUtils.hexToBytes and passes the bytes to the
 * constructor of an ATDeviceData subclass. Some frames splice in the current UTC bytes from
 * CommandEncoder, so their content depends on when the call is made, while the rest are fixed. No
 * state is kept between calls, and a type without a branch yields null.
 */
package com.calrovia.plugin.ble.utils;

import com.calrovia.plugin.ble.data.tracker.ATBloodOxygenData;
import com.calrovia.plugin.ble.data.tracker.ATBuriedPointData;
import com.calrovia.plugin.ble.data.tracker.ATChargeRecordData;
import com.calrovia.plugin.ble.data.tracker.ATConfigItemData;
import com.calrovia.plugin.ble.data.tracker.ATControlData;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseCalories;
import com.calrovia.plugin.ble.data.tracker.ATExerciseData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseHeartRate;
import com.calrovia.plugin.ble.data.tracker.ATExerciseNotify;
import com.calrovia.plugin.ble.data.tracker.ATExerciseSpeed;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.data.tracker.ATMeditationData;
import com.calrovia.plugin.ble.data.tracker.ATRestingHeartRate;
import com.calrovia.plugin.ble.data.tracker.ATSleepReportData;
import com.calrovia.plugin.ble.data.tracker.ATStandTimeSummary;
import com.calrovia.plugin.ble.data.tracker.ATStepRecordData;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.data.tracker.ATUploadDoneNotify;
import com.calrovia.plugin.ble.data.tracker.config.ATDataType;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;

/**
 * Holds no fields, so its static method needs no setup or instance and can be called from
 * anywhere.
 */
public class DataPacketFactory {


    /**
     * Each call parses a new byte array, so every returned packet is a separate object. Callers
     * must handle null, which comes back for a null dataType or for any constant that has no
     * branch below.
     */
    public static ATDeviceData createDataPacket(ATDataType dataType){
        // Stays null unless one branch below assigns it, so an unmatched type falls through to the
        // return unchanged.
        ATDeviceData deviceData = null;

        // Hex string of CommandEncoder.getCurrentUtcBytes(), used as it stands in the frames that
        // contain utcHex. Those frames therefore change with the current time on every call,
        // while the other frames are constant.
        String utcHex = ByteUtils.bytesToHex(CommandEncoder.getCurrentUtcBytes());
        // The branches compare enum constants by identity and each tests a different constant, so
        // at most one runs and their order does not change the result.
        if(dataType == ATDataType.ATStepSummary) {
            String dataString = "51-00-00-00-" + utcHex + "-F0-00-FF-00-00-00-00-00-00-00-00-D7";
            // Hyphens only separate byte pairs. Removing them leaves a plain hex string of two
            // characters per byte, and any hyphens inside utcHex would be removed as well.
            dataString = dataString.replace("-", "");
            deviceData = new ATStepSummary(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATHeartRateData) {
            String dataString = "53-" + utcHex + "-05-00-00-00-01-4D";
            dataString = dataString.replace("-", "");
            deviceData = new ATHeartRateData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATExerciseData) {
            // The exercise frames here and in the next branches contain no utcHex, so they are
            // identical on every call, unlike the frames built with the current time.
            String dataString = "14-02-00-60-FE-29-B7-60-FE-2A-6E-00-B5-00-00-01-23-00-00-00-B2-00-28-5C-69-00-60-50-6D-60-00-F6-01-45-00-D7-00-BA-00-1C";
            dataString = dataString.replace("-", "");
            deviceData = new ATExerciseData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATExerciseHeartRate) {
            String dataString = "E5-02-00-60-FE-31-9C-0C-00-00-00-03-64-49-4E";
            dataString = dataString.replace("-", "");
            deviceData = new ATExerciseHeartRate(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATExerciseCalories) {
            String dataString = "E6-02-00-60-FE-29-B7-0C-00-00-00-03-00-00-05-DC-09-C4";
            dataString = dataString.replace("-", "");
            deviceData = new ATExerciseCalories(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATExerciseSpeed) {
            String dataString = "E4-02-00-60-FE-29-B7-0C-00-00-00-03-06-E4-03-D7-03-D7-00-00-00-00-00-00";
            dataString = dataString.replace("-", "");
            deviceData = new ATExerciseSpeed(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATExerciseNotify) {
            String dataString = "E1-01-01-01-00-00-00-00-00-00";
            dataString = dataString.replace("-", "");
            deviceData = new ATExerciseNotify(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATControlData) {
            // This is the shortest frame and a worked example of the conversion: "C0-02" becomes
            // "C002", which hexToBytes turns into the two bytes 0xC0 and 0x02.
            String dataString = "C0-02";
            dataString = dataString.replace("-", "");
            deviceData = new ATControlData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATBuriedPointData) {
            String dataString = "5B-00-17-00-00-00-0B-60-FE-2F-8C-00-00-00-1F-60-FE-2F-8D-00-08-04-1E-60-FE-2F-8E-00-09-22-23-60-FE-2F-91-00-08-0B-1C-60-FE-2F-92-00-08-31-23-60-FE-2F-93-00-5A-24-23-60-FE-2F-94-00-14-19-1C-60-FE-2F-97-00-5A-00-1C-60-FE-2F-99-00-08-28-23-60-FE-2F-9A-00-09-22-23-60-FE-2F-9C-00-6A-19-1C-E4-B9-0C-CF";
            dataString = dataString.replace("-", "");
            deviceData = new ATBuriedPointData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATMeditationData) {
            // Apart from its first byte, this frame's leading bytes match the resting heart rate
            // frame below, and the two also differ after the time bytes.
            String dataString = "84-00-01-00-00-00-01-" + utcHex + "-00-1E";
            dataString = dataString.replace("-", "");
            deviceData = new ATMeditationData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATBloodOxygenData) {
            String dataString = "83-00-01-00-00-00-01-60-FE-30-A5-61-00";
            dataString = dataString.replace("-", "");
            deviceData = new ATBloodOxygenData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATSleepReportData) {
            String dataString = "82-60-FD-7C-70-60-FD-FB-00-00-00-00-00-00-00-00-00-00-00-00-01-00-00-00-03-00-00-00-05-02-01-01-00-01-01-01-60-FD-7C-70-60-FD-FB-00-03-00-00-00-09";
            dataString = dataString.replace("-", "");
            deviceData = new ATSleepReportData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATRestingHeartRate) {
            String dataString = "85-00-01-00-00-00-01-" + utcHex + "-61-4D";
            dataString = dataString.replace("-", "");
            deviceData = new ATRestingHeartRate(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATChargeRecordData) {
            // The frame is 0x87 followed by ten zero bytes, eleven bytes in all, and it is the
            // same on every call.
            String dataString = "87-00-00-00-00-00-00-00-00-00-00";
            dataString = dataString.replace("-", "");
            deviceData = new ATChargeRecordData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATUploadDoneNotify) {
            String dataString = "8B-07-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00";
            dataString = dataString.replace("-", "");
            deviceData = new ATUploadDoneNotify(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATStepRecordData) {
            String dataString = "86-60-80-35-26-0F-01-B0-00-40-00-07-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21";
            dataString = dataString.replace("-", "");
            deviceData = new ATStepRecordData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATConfigItemData) {
            // This twelve-byte frame starts with the same three bytes as the ATDrinkItem frame
            // further down.
            String dataString = "67-0B-01-16-07-01-00-00-00-00-00-7F";
            dataString = dataString.replace("-", "");
            deviceData = new ATConfigItemData(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATStandTimeSummary) {
            // The current time sits after the first three bytes here, so a parser reading it must
            // skip exactly those three.
            String dataString = "58-01-08-" + utcHex + "-00-00-00-07";
            dataString = dataString.replace("-", "");
            deviceData = new ATStandTimeSummary(ByteUtils.hexToBytes(dataString));
        }
        else if(dataType == ATDataType.ATDrinkItem) {
            String dataString = "67-0B-01-23-01-00";
            dataString = dataString.replace("-", "");
            deviceData = new ATConfigItemData(ByteUtils.hexToBytes(dataString));
        }

        // Returns null when no branch matched, otherwise the packet built from the frame just
        // converted.
        return deviceData;
    }


}
