/*
 * Decodes Cavo device payloads into the tracker data objects: parse picks a decoder from the
 * command, and each decoder walks the bytes big-endian. Every record set opens with a packed
 * 2-byte date that parseTime turns into local midnight, then one skipped byte and a count byte.
 * The per-item times are offsets from that midnight: minutes, 15-minute slots, or minutes plus
 * seconds. Heart-rate samples are also grouped into runs of consecutive minutes. The methods are
 * static and keep no state except the shared date formatter, and they log progress to stderr.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseSummary;
import com.calrovia.plugin.ble.data.tracker.ATExerciseType;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateSummary;
import com.calrovia.plugin.ble.data.tracker.ATSleepReportData;
import com.calrovia.plugin.ble.data.tracker.ATSleepReportItem;
import com.calrovia.plugin.ble.data.tracker.ATStepItem;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.data.tracker.ATTemperatureData;
import com.calrovia.plugin.ble.device.proto.cavo.CavoDataCmd;
import com.calrovia.plugin.ble.device.proto.cavo.CavoPayload;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ATCavoProfiles {

    /**
     * HeartRates and HeartRate use 12-byte records, each with 8-byte samples, while
     * HeartRateSummary uses 8-byte records with 4-byte samples. Any command not listed here yields
     * null.
     */
    public static ATDeviceData parse(CavoDataCmd dataCmd, CavoPayload payload) {
        if (dataCmd == CavoDataCmd.StepData) {
            return parseStepSummary(payload);
        } else if (dataCmd == CavoDataCmd.SleepData) {
            return parseSleepSummary(payload);
        } else if (dataCmd == CavoDataCmd.HeartRates || dataCmd == CavoDataCmd.HeartRate) {
            return parseHeartRateSummary(payload);
        } else if (dataCmd == CavoDataCmd.HeartRateSummary) {
            return parseHeartRateSummary(payload, 8);
        } else if (dataCmd == CavoDataCmd.ExerciseData) {
            return parseExerciseSummary(payload);
        } else if (dataCmd == CavoDataCmd.DeviceInfo) {
            return parseDeviceInfo(payload);
        }
        return null;
    }

    private static ATDeviceData parseDeviceInfo(CavoPayload payload) {
        return null;
    }

    /**
     * Layout is a 2-byte date, one ignored byte, a count byte, then the exercise bytes. The stored
     * count is only used to stop the loop below.
     */
    private static ATDeviceData parseExerciseSummary(CavoPayload payload) {
        System.err.println("运动数据解析 >>" + ByteUtils.byte2hex(payload.getBytes()));
        ATExerciseSummary summary = new ATExerciseSummary(null);
        ByteBuffer buffer = ByteBuffer.wrap(payload.getBytes()).order(ByteOrder.BIG_ENDIAN);
        byte[] timeOffset = new byte[2];
        buffer.get(timeOffset, 0, timeOffset.length);
        long dayStartUtc = parseTime(timeOffset);
        buffer.get();
        int count = ByteUtils.toUnsignedInt(buffer.get());

        // Each pass hands every remaining byte to one parseExercise call, so the next pass finds 0
        // bytes left and stops. A payload ending right after the header gives an empty summary,
        // and otherwise it gives exactly one item whatever the count says.
        do {
            int length = payload.getBytes().length - buffer.position();
            if (length > 0) {
                byte[] bytes = new byte[length];
                buffer.get(bytes, 0, bytes.length);
                ATExerciseData exerciseData = parseExercise(dayStartUtc, bytes);
                summary.getItems().add(exerciseData);
                count--;
            } else {
                count = 0;
            }
        } while (count > 0);

        return summary;
    }

    /**
     * Offsets used: 1-2 start minute of day, 3 start seconds, 4 mode, 5-6 duration minutes, 7
     * duration seconds, 8 pause count, 12-15 steps, 16-19 distance, 20-23 calories. Byte 0 is not
     * read. Fewer than 24 bytes throws ArrayIndexOutOfBoundsException.
     */
    private static ATExerciseData parseExercise(long dayStartUtc, byte[] bytes) {
        ATExerciseData item = new ATExerciseData(null);
        int startTime = (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF);
        int startSec = bytes[3] & 0xFF;
        // The result is in epoch seconds. For example, startTime 480 with startSec 30 adds 28830
        // s, giving 08:00:30 after the day's local midnight.
        long startUtc = (dayStartUtc / 1000) + startTime * 60 + startSec;
        item.setStartUtc(startUtc);

        int model = bytes[4] & 0xFF;
        int exerciseTime = (bytes[5] & 0xFF) << 8 | (bytes[6] & 0xFF);
        int exerciseSec = bytes[7] & 0xFF;
        long endutc = startUtc + (exerciseTime * 60 + exerciseSec);
        item.setStopUtc(endutc);

        int pauses = bytes[8] & 0xFF;
        int pauseTime = (bytes[9] & 0xFF) << 8 | (bytes[10] & 0xFF);
        int pauseSec = (bytes[11] & 0xFF);

        // Each 4-byte field is assembled big-endian. A top byte of 0x80 or more makes the int
        // negative.
        int step = (bytes[12] & 0xFF) << 24 | (bytes[13] & 0xFF) << 16 | (bytes[14] & 0xFF) << 8 | (bytes[15] & 0xFF);
        int distance = (bytes[16] & 0xFF) << 24 | (bytes[17] & 0xFF) << 16 | (bytes[18] & 0xFF) << 8 | (bytes[19] & 0xFF);
        int calories = (bytes[20] & 0xFF) << 24 | (bytes[21] & 0xFF) << 16 | (bytes[22] & 0xFF) << 8 | (bytes[23] & 0xFF);

        // Heart-rate bytes 24 (max) and 25 (avg) are read only when the record is exactly 28
        // bytes. Any other length leaves them unset.
        if (bytes.length == 28) {
            //hr数据
            int maxHR = bytes[24] & 0xFF;
            int avgHR = bytes[25] & 0xFF;
            int minHR = bytes[26] & 0xFF;
            item.setAvgHeartRate(avgHR);
            item.setMaxHeartRate(maxHR);
        }
        float avgRespRate = 0f;
        if (model == 0x0C) {
            avgRespRate = step;
        }

        item.setMode(toExerciseMode(model));
        item.setStep(step);
        item.setDistance(distance);
        // The device sends calories in thousandths, so 12345 becomes 12.345.
        item.setCalories((float) (calories * 0.001));
        item.setPausesCount(pauses);
        item.setTime(exerciseTime * 60 + exerciseSec);
        // This is integer steps per whole minute, with the duration seconds ignored. For example,
        // 3000 steps over 30 minutes gives 100. A zero-minute duration gives 0 instead of
        // dividing.
        item.setAvgStepFrequency(exerciseTime > 0 ? step / exerciseTime : 0);
        // Distance divided by 1000, then by the duration in hours. For example, 5000 over 30
        // minutes gives 5.0 / 0.5 = 10.0. A zero-minute duration divides by 0.0, which gives
        // Infinity, or NaN when distance is also 0.
        float avgSpeed = (float) (0.001 * distance / (exerciseTime / 60.0));
        item.setAvgSpeed(avgSpeed);
        System.err.println("Exercise,Mode=" + ATExerciseType.getDataType(item.getMode()) + "; start utc >>" + formatUtcTime(startUtc * 1000) + "; end utc=" + formatUtcTime(endutc * 1000));
        return item;
    }

    /**
     * Translates the device's exercise code into the shared ATExerciseType value. Several device
     * codes collapse into one value: Run and RunOutDoor both map to NewRunning, and Cycle and
     * RideOutDoor both map to Cycling. Any type not listed keeps the Running default.
     */
    private static int toExerciseMode(int mode) {
        ATExerciseType exerciseType = ATExerciseType.Running;
        ATCavoType type = ATCavoType.getDataType(mode);
        System.err.println("Cavo运动模式 >> " + type + "; src=" + mode);
        switch (type) {
            case Run:
                exerciseType = ATExerciseType.NewRunning;
                break;
            case RunOutDoor:
                exerciseType = ATExerciseType.NewRunning;
                break;
            case RunInDoor:
                exerciseType = ATExerciseType.IndoorRunning;
                break;
            case Walk:
                exerciseType = ATExerciseType.IndoorWalk;
                break;
            case WalkOutDoor:
                exerciseType = ATExerciseType.Walking;
                break;
            case Rope:
                exerciseType = ATExerciseType.JumpRope;
                break;
            case Cycle:
                exerciseType = ATExerciseType.Cycling;
                break;
            case RideOutDoor:
                exerciseType = ATExerciseType.Cycling;
                break;
            case Yoga:
                exerciseType = ATExerciseType.Yoga;
                break;
            case Climb:
                exerciseType = ATExerciseType.Mountaineering;
                break;
            case Hiking:
                exerciseType = ATExerciseType.Hiking;
                break;
            case Plank:
                exerciseType = ATExerciseType.BodyBuilding;
                break;
            case HIIT:
                exerciseType = ATExerciseType.FreeMovement;
                break;
            case Rugby:
                exerciseType = ATExerciseType.Rugby;
                break;
            case Spinning:
                exerciseType = ATExerciseType.SpinningBike;
                break;
            case Elliptical:
                exerciseType = ATExerciseType.Elliptical;
                break;
            case Pranayama:
                exerciseType = ATExerciseType.CoolDown;
                break;
            case Baseball:
                exerciseType = ATExerciseType.Baseball;
                break;
            case Cricket:
                exerciseType = ATExerciseType.Cricket;
                break;
            case Football:
                exerciseType = ATExerciseType.Football;
                break;
            case Stepper:
                exerciseType = ATExerciseType.AirWalker;
                break;
            case Tennis:
                exerciseType = ATExerciseType.Tennis;
                break;
            case Rowing:
                exerciseType = ATExerciseType.Boating;
                break;
            case Skiing:
                exerciseType = ATExerciseType.Skiing;
                break;
            case Pingpong:
                exerciseType = ATExerciseType.Pingpong;
                break;
            case Badminton:
                exerciseType = ATExerciseType.Badminton;
                break;
            case Basketball:
                exerciseType = ATExerciseType.Basketball;
                break;
        }

        return exerciseType.getValue();

    }

    /**
     * Cuts the payload into 12-byte records, each reduced to its last sample by parseHeartRate. A
     * payload that is empty or not a multiple of 12 throws BufferUnderflowException.
     */
    private static ATDeviceData parseHeartRateSummary(CavoPayload payload) {
        System.err.println("心率数据解析 >>" + ByteUtils.byte2hex(payload.getBytes()) + ";len=" + payload.getBytes().length);
        ATHeartRateSummary summary = new ATHeartRateSummary(null);
        int count = 0;
        int len = payload.getBytes().length;
        ByteBuffer buffer = ByteBuffer.wrap(payload.getBytes()).order(ByteOrder.BIG_ENDIAN);
        int minute = 0;
        List<Integer> rates = new ArrayList<>();
        List<ATTemperatureData> temperatures = new ArrayList<>();
        // Samples join the current group while each minute is exactly one more than the previous
        // one, and a gap flushes the group and starts a new one. For example, minutes
        // 10,11,12,20,21 give groups [10..12] and [20,21]. A previous minute of 0 never triggers a
        // split.
        do {
            count++;
            byte[] bytes = new byte[12];
            buffer.get(bytes, 0, bytes.length);
            ATTemperatureData temperatureData = parseHeartRate(bytes);
            //把一些连续的时间段的心率temperatureData合成一组心率数据
            if (count == 1) {
                minute = temperatureData.getMinutes();
                rates.add(temperatureData.getValue());
                temperatures.add(temperatureData);
            } else if (minute > 0 && minute + 1 != temperatureData.getMinutes()) {
                //新的一组心率
                ATHeartRateData newData = new ATHeartRateData(null);
                newData.setHeartRates(rates);
                newData.setTemperatures(temperatures);
                newData.setOffset(60);
                newData.setDataSize(temperatures.size());
                newData.setUtc(temperatures.get(0).getUtc());
                newData.setMeasureTime(formatUtcTime(newData.getUtc() * 1000L));
                summary.getItems().add(newData);

                //中断之后的第一个心率数据
                temperatures = new ArrayList<>();
                minute = temperatureData.getMinutes();
                rates = new ArrayList<>();
                rates.add(temperatureData.getValue());
                temperatures.add(temperatureData);
            } else {
                minute = temperatureData.getMinutes();
                rates.add(temperatureData.getValue());
                temperatures.add(temperatureData);
            }
        } while (buffer.position() < len);

        // The loop always runs at least once, so the last open group has at least one sample and
        // is flushed here. Its start time comes from its first sample.
        ATHeartRateData newData = new ATHeartRateData(null);
        newData.setHeartRates(rates);
        newData.setTemperatures(temperatures);
        newData.setOffset(60);
        newData.setDataSize(temperatures.size());
        newData.setUtc(temperatures.get(0).getUtc());
        newData.setMeasureTime(formatUtcTime(newData.getUtc() * 1000L));
        summary.getItems().add(newData);

        for (ATHeartRateData m : summary.getItems()) {
            System.err.println("item >>" + m.toString() + "; time=" + m.getMeasureTime());
        }

        return summary;
    }

    /**
     * Same grouping as the 12-byte form, but each record is itemSize bytes and its samples are 4
     * bytes. The 8 passed by parse fits a 4-byte header plus one sample.
     */
    private static ATDeviceData parseHeartRateSummary(CavoPayload payload, int itemSize) {
        ATHeartRateSummary summary = new ATHeartRateSummary(null);
        int count = 0;
        int len = payload.getBytes().length;
        ByteBuffer buffer = ByteBuffer.wrap(payload.getBytes()).order(ByteOrder.BIG_ENDIAN);
        int minute = 0;
        List<Integer> rates = new ArrayList<>();
        List<ATTemperatureData> temperatures = new ArrayList<>();
        do {
            count++;
            byte[] bytes = new byte[itemSize];
            buffer.get(bytes, 0, bytes.length);
            ATTemperatureData temperatureData = parseHeartRateWithoutTemperature(bytes);
            //把一些连续的时间段的心率temperatureData合成一组心率数据
            if (count == 1) {
                minute = temperatureData.getMinutes();
                rates.add(temperatureData.getValue());
                temperatures.add(temperatureData);
            } else if (minute > 0 && minute + 1 != temperatureData.getMinutes()) {
                //新的一组心率
                ATHeartRateData newData = new ATHeartRateData(null);
                newData.setHeartRates(rates);
                newData.setTemperatures(temperatures);
                newData.setOffset(60);
                newData.setDataSize(temperatures.size());
                newData.setUtc(temperatures.get(0).getUtc());
                newData.setMeasureTime(formatUtcTime(newData.getUtc() * 1000L));
                summary.getItems().add(newData);

                //中断之后的第一个心率数据
                temperatures = new ArrayList<>();
                minute = temperatureData.getMinutes();
                rates = new ArrayList<>();
                rates.add(temperatureData.getValue());
                temperatures.add(temperatureData);
            } else {
                minute = temperatureData.getMinutes();
                rates.add(temperatureData.getValue());
                temperatures.add(temperatureData);
            }
        } while (buffer.position() < len);

        ATHeartRateData newData = new ATHeartRateData(null);
        newData.setHeartRates(rates);
        newData.setTemperatures(temperatures);
        newData.setOffset(60);
        newData.setDataSize(temperatures.size());
        newData.setUtc(temperatures.get(0).getUtc());
        newData.setMeasureTime(formatUtcTime(newData.getUtc() * 1000L));
        summary.getItems().add(newData);

        for (ATHeartRateData m : summary.getItems()) {
            System.err.println("item >>" + m.toString() + "; time=" + m.getMeasureTime());
        }

        return summary;
    }

    /**
     * Reads the date header and count, then count 8-byte samples, and returns only the last one.
     * Because of the do-while, a count of 0 still reads one sample. Inside a 12-byte record any
     * count above 1 underflows.
     */
    private static ATTemperatureData parseHeartRate(byte[] bytes) {
        ATTemperatureData item = null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] date = new byte[2];
        buffer.get(date, 0, date.length);
        long utc = parseTime(date);
        buffer.get();
        int count = ByteUtils.toUnsignedInt(buffer.get());
        do {
            byte[] itemBytes = new byte[8];
            buffer.get(itemBytes, 0, itemBytes.length);
            item = new ATTemperatureData(itemBytes);
            // Works in milliseconds from local midnight. For example, minutes 90 with sequence 15
            // adds 5,415,000 ms, which is 01:30:15. The value is stored in seconds.
            long dutc = utc + (item.getMinutes() * 60 + item.getSequenceNum()) * 1000;
            item.setUtc(dutc / 1000);
            item.setMeasureTime(formatUtcTime(dutc));
        } while (--count > 0);
        return item;
    }

    /**
     * Same as parseHeartRate but with 4-byte samples.
     */
    private static ATTemperatureData parseHeartRateWithoutTemperature(byte[] bytes) {
        ATTemperatureData item = null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] date = new byte[2];
        buffer.get(date, 0, date.length);
        long utc = parseTime(date);
        buffer.get();
        int count = ByteUtils.toUnsignedInt(buffer.get());
        do {
            byte[] itemBytes = new byte[4];
            buffer.get(itemBytes, 0, itemBytes.length);
            item = new ATTemperatureData(itemBytes);
            long dutc = utc + (item.getMinutes() * 60 + item.getSequenceNum()) * 1000;
            item.setUtc(dutc / 1000);
            item.setMeasureTime(formatUtcTime(dutc));
        } while (--count > 0);
        return item;
    }

    /**
     * bedTime is the day's local midnight in seconds. Each 4-byte item's duration is treated as
     * minutes after that midnight.
     */
    private static ATDeviceData parseSleepSummary(CavoPayload payload) {
        ATSleepReportData sleepReportData = new ATSleepReportData(null);
        sleepReportData.setReportItems(new ArrayList<>());
        ByteBuffer buffer = ByteBuffer.wrap(payload.getBytes()).order(ByteOrder.BIG_ENDIAN);
        byte[] date = new byte[2];
        buffer.get(date, 0, date.length);
        long utc = parseTime(date);
        sleepReportData.setBedTime(utc / 1000);

        buffer.get();
        int count = ByteUtils.toUnsignedInt(buffer.get());
        do {
            byte[] bytes = new byte[4];
            buffer.get(bytes, 0, bytes.length);
            ATSleepReportItem item = toSleepItem(bytes);
            // Start and end are both set to this one instant. For example, duration 90 gives 01:30
            // after midnight.
            long dutc = utc + item.getDuration() * 60 * 1000;
            item.setStartTime(dutc / 1000);

            item.setEndTime(dutc / 1000);
            sleepReportData.getReportItems().add(item);
            System.err.println("utc >>" + formatUtcTime(utc));
        } while (--count > 0);

        return sleepReportData;
    }

    /**
     * Reads the header and count, then count 8-byte items, with at least one item read even when
     * the count is 0.
     */
    private static ATStepSummary parseStepSummary(CavoPayload payload) {
        ATStepSummary stepSummary = new ATStepSummary(null);
        stepSummary.setSteps(new ArrayList<>());
        ByteBuffer buffer = ByteBuffer.wrap(payload.getBytes()).order(ByteOrder.BIG_ENDIAN);
        byte[] date = new byte[2];
        buffer.get(date, 0, date.length);
        long utc = parseTime(date);

        buffer.get();
        int count = ByteUtils.toUnsignedInt(buffer.get());
        do {
            byte[] bytes = new byte[8];
            buffer.get(bytes, 0, bytes.length);
            ATStepItem item = toStepItem(bytes);
            // The offset counts 15-minute slots from midnight. For example, offset 34 is 510
            // minutes, which is 08:30.
            long dutc = utc + item.getOffset() * 15 * 60 * 1000;
            item.setUtc(dutc / 1000);
            item.setMeasureTime(formatUtcTime(dutc));
            stepSummary.getSteps().add(item);
        } while (--count > 0);

        return stepSummary;
    }

    /**
     * The duration is the unsigned 16-bit value in bytes 0-1, and the status is the low nibble of
     * byte 3. Byte 2 is not read. Status 1 becomes state 2, status 2 becomes state 3, and
     * everything else becomes state 1.
     */
    private static ATSleepReportItem toSleepItem(byte[] bytes) {
        ATSleepReportItem item = new ATSleepReportItem();
        int mDuration = 0;
        int mStatus = 0;
        mDuration = (bytes[0] << 8 | bytes[1] & 0xff) & 0xffff;
        mStatus = bytes[3] & 0x0F;
        if (mStatus == 1) {
            item.setState(2);
        } else if (mStatus == 2) {
            item.setState(3);
        } else {
            item.setState(1);
        }

        item.setDuration(mDuration);
        return item;
    }

    /**
     * Bit-packed fields: an 11-bit slot offset (byte 0 plus the top 3 bits of byte 1), a 2-bit
     * mode, a 12-bit step count, a 4-bit active time, 19-bit calories in thousandths, and a 16-bit
     * distance. The masks strip the sign extension that comes from shifting signed bytes.
     */
    private static ATStepItem toStepItem(byte[] bytes) {
        int mOffset = (bytes[0] & 0xFF) << 3 | (bytes[1] >> 5) & 0x07;
        int mMode = (bytes[1] >> 3) & 3;
        // For example, byte1 0x01, byte2 0x80 and byte3 0x80 give 512 + 256 + 1 = 769.
        int mStepCount = (bytes[1] & 0x07) << 9 | (bytes[2] << 1) & 0x1FE | (bytes[3] >> 7) & 0x01;
        int mActiveTime = (bytes[3] >> 3) & 0x0F;
        int mCalory = (bytes[3] & 0x07) << 16 | (bytes[4] << 8) & 0xFF00 | bytes[5] & 0xff;
        int mDistance = (bytes[6] << 8 | bytes[7] & 0xff) & 0xffff;
        ATStepItem item = new ATStepItem();
        item.setCalories((float) (0.001 * mCalory));
        item.setDistance(mDistance);
        item.setStep(mStepCount);
        item.setExerciseTime(mActiveTime);
        item.setOffset(mOffset);
        item.setMode(mMode);
        return item;
    }

    /**
     * Year is bits 6-1 of byte 0, added to 2000. Month is bit 0 of byte 0 followed by the top 3
     * bits of byte 1, and day is the low 5 bits of byte 1. A month field of 1 becomes Calendar
     * month 0.
     */
    private static long parseTime(byte[] bytes) {
        int mYear = (bytes[0] & 0x7E) >> 1;
        int mMonth = ((bytes[0] & 0x01) << 3) | (bytes[1] >> 5) & 0x07;
        int mDay = bytes[1] & 0x1F;

        int year = 2000 + mYear;
        int month = mMonth - 1;
        int day = mDay;
        // Uses the default time zone, so the result is local midnight in epoch milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Any time that is not positive formats as the literal text "null".
     */
    private static String formatUtcTime(long time) {
        if (time > 0) {
            return ATDataProfile.timeDateFormat.format(new Date(time));
        }

        return "null";
    }


    /**
     * Decodes raw bytes the same way as the private payload version, but leaves bedTime unset and
     * does not log.
     */
    public static ATDeviceData parseSleepSummary(byte[] bytes) {
        ATSleepReportData sleepReportData = new ATSleepReportData(null);
        sleepReportData.setReportItems(new ArrayList<>());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] date = new byte[2];
        buffer.get(date, 0, date.length);
        long utc = parseTime(date);
        buffer.get();
        int count = ByteUtils.toUnsignedInt(buffer.get());
        do {
            byte[] data = new byte[4];
            buffer.get(data, 0, data.length);
            ATSleepReportItem item = toSleepItem(data);
            long dutc = utc + item.getDuration() * 60 * 1000;
            item.setStartTime(dutc / 1000);
            item.setEndTime(dutc / 1000);
            sleepReportData.getReportItems().add(item);
        } while (--count > 0);

        return sleepReportData;
    }
}
