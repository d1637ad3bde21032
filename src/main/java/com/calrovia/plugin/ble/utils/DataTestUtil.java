/*
 * Builds a sample parsed record for one ATDataType by writing a hex frame, stripping its dash
 * separators, decoding it to bytes and passing those bytes to the matching data class constructor.
 * Five frames (step summary, heart rate, meditation, resting heart rate and stand time summary)
 * splice in the current UTC time from CommandEncoder as hex, so their content changes from call to
 * call. Every other frame is a fixed literal. Types with no branch give null, so callers must
 * check the result before using it.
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
 * Static helper with no state; each call to getTestData builds a fresh byte array and a fresh data
 * object.
 */
public class DataTestUtil {


    /**
     * Picks the frame through an identity comparison chain on the enum constant; a null cmd
     * matches no branch and comes back as null rather than throwing.
     */
    public static ATDeviceData getTestData(ATDataType cmd) {

        // Stays null unless a branch below assigns it, and that null is what the caller receives
        // for an unhandled type.
        ATDeviceData data = null;
        // Read once per call, so every frame built in this call that embeds a timestamp gets the
        // same UTC bytes.
        byte[] utc = CommandEncoder.getCurrentUtcBytes();
        // Hex text of the timestamp, concatenated between dash-separated byte fields; once the
        // dashes are removed, the whole string must be an even-length run of hex digits for
        // hexStringToBytes.
        String utcStr = ByteUtils.bytesToHexString(utc);
        if (cmd == ATDataType.ATStepSummary) {
            // The timestamp fills a run of bytes inside the frame, so the total frame length
            // depends on how many bytes getCurrentUtcBytes returns.
            String testData = "51-00-00-00-" + utcStr + "-F0-00-FF-00-00-00-00-00-00-00-00-D7";
            data = new ATStepSummary(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATHeartRateData) {
            String testData = "53-" + utcStr + "-05-00-00-00-01-4D";
            data = new ATHeartRateData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATExerciseData) {
            // Fixed frame with no current timestamp, so the parsed exercise record is identical on
            // every call; the same holds for each branch below that does not concatenate utcStr.
            String testData = "14-02-00-60-FE-29-B7-60-FE-2A-6E-00-B5-00-00-01-23-00-00-00-B2-00-28-5C-69-00-60-50-6D-60-00-F6-01-45-00-D7-00-BA-00-1C";
            data = new ATExerciseData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATExerciseHeartRate) {
            String testData = "E5-02-00-60-FE-31-9C-0C-00-00-00-03-64-49-4E";
            data = new ATExerciseHeartRate(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATExerciseCalories) {
            String testData = "E6-02-00-60-FE-29-B7-0C-00-00-00-03-00-00-05-DC-09-C4";
            data = new ATExerciseCalories(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATExerciseSpeed) {
            String testData = "E4-02-00-60-FE-29-B7-0C-00-00-00-03-06-E4-03-D7-03-D7-00-00-00-00-00-00";
            data = new ATExerciseSpeed(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATExerciseNotify) {
            String testData = "E1-01-01-01-00-00-00-00-00-00";
            data = new ATExerciseNotify(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATControlData) {
            String testData = "C0-02";
            data = new ATControlData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATBuriedPointData) {
            String testData = "5B-00-17-00-00-00-0B-60-FE-2F-8C-00-00-00-1F-60-FE-2F-8D-00-08-04-1E-60-FE-2F-8E-00-09-22-23-60-FE-2F-91-00-08-0B-1C-60-FE-2F-92-00-08-31-23-60-FE-2F-93-00-5A-24-23-60-FE-2F-94-00-14-19-1C-60-FE-2F-97-00-5A-00-1C-60-FE-2F-99-00-08-28-23-60-FE-2F-9A-00-09-22-23-60-FE-2F-9C-00-6A-19-1C-E4-B9-0C-CF";
            data = new ATBuriedPointData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATMeditationData) {
            // Here the timestamp follows several leading fields rather than the first byte, so its
            // byte offset differs from one frame type to the next.
            String testData = "84-00-01-00-00-00-01-" + utcStr + "-00-1E";
            data = new ATMeditationData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATBloodOxygenData) {
            String testData = "83-00-01-00-00-00-01-60-FE-30-A5-61-00";
            data = new ATBloodOxygenData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATSleepReportData) {
            String testData = "82-60-FD-7C-70-60-FD-FB-00-00-00-00-00-00-00-00-00-00-00-00-01-00-00-00-03-00-00-00-05-02-01-01-00-01-01-01-60-FD-7C-70-60-FD-FB-00-03-00-00-00-09";
            data = new ATSleepReportData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATRestingHeartRate) {
            String testData = "85-00-01-00-00-00-01-" + utcStr + "-61-4D";
            data = new ATRestingHeartRate(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATChargeRecordData) {
            String testData = "87-00-00-00-00-00-00-00-00-00-00";
            data = new ATChargeRecordData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATUploadDoneNotify) {
            String testData = "8B-07-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00-00";
            data = new ATUploadDoneNotify(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATStepRecordData) {
            String testData = "86-60-80-35-26-0F-01-B0-00-40-00-07-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21-00-00-04-21";
            data = new ATStepRecordData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATConfigItemData) {
            String testData = "67-0B-01-16-07-01-00-00-00-00-00-7F";
            data = new ATConfigItemData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATStandTimeSummary) {
            // Last of the timestamped frames; the time goes after three leading bytes and is
            // followed by four fixed bytes.
            String testData = "58-01-08-" + utcStr + "-00-00-00-07";
            data = new ATStandTimeSummary(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        } else if (cmd == ATDataType.ATDrinkItem) {
            // The drink item sample is parsed by ATConfigItemData, the same class the config item
            // branch uses, with a shorter frame.
            String testData = "67-0B-01-23-01-00";
            data = new ATConfigItemData(ByteUtils.hexStringToBytes(testData.replace("-", "")));
        }
        // Returns the one object built by whichever branch matched; nothing is cached, so repeated
        // calls allocate new arrays and objects.
        return data;
    }


}
