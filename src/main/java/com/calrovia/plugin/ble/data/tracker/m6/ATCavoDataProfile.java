/*
 * Decodes device payloads into tracker data objects for steps, sleep, heart rate with temperature,
 * exercise and blood oxygen, and turns decoded sleep items into reports. parse picks a decoder by
 * command. Most decoders start with a two-byte packed date that parseTime turns into local
 * midnight, then place each record at a minute, second or 15-minute offset from that base.
 * Heart-rate records are grouped into runs of evenly spaced readings before they are emitted. Each
 * sleep item gets a date key while it is decoded; parseSleepReport later uses that key to split
 * items into groups, and mergeSleepData turns each group into timed stages with totals. The
 * methods are static and keep no mutable state of their own.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.tracker.ATBloodOxygenData;
import com.calrovia.plugin.ble.data.tracker.ATBloodOxygenItem;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseSummary;
import com.calrovia.plugin.ble.data.tracker.ATExerciseType;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateSummary;
import com.calrovia.plugin.ble.data.tracker.ATSleepReportData;
import com.calrovia.plugin.ble.data.tracker.ATSleepReportItem;
import com.calrovia.plugin.ble.data.tracker.ATSleepState;
import com.calrovia.plugin.ble.data.tracker.ATStepItem;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.data.tracker.ATStepType;
import com.calrovia.plugin.ble.data.tracker.ATTemperatureData;
import com.calrovia.plugin.ble.device.proto.cavo.CavoPayload;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

public class ATCavoDataProfile {

	private static final int SLEEP_DATA_FILTER_TIME = 720;

	/**
	 * Routes a payload to its decoder. Both per-reading heart-rate commands use 12-byte records
	 * and the summary command uses 8-byte ones; only the 12-byte form also yields temperature
	 * series. Device-info commands, unlisted commands and payloads with no body all produce null,
	 * so callers must handle null.
	 */
	public static ATDeviceData parse(ATCavoDataCmd dataCmd, CavoPayload cavoPayload) {
		// CavoPayload keeps no body when the frame is shorter than its length field: no data.
		if (cavoPayload.getPayload() == null) {
			return null;
		} else if (dataCmd == ATCavoDataCmd.StepData) {
			return parseHistoryStep(cavoPayload);
		} else if (dataCmd == ATCavoDataCmd.StepSummary) {
			return parseStepSummary(cavoPayload);
		} else if (dataCmd == ATCavoDataCmd.SleepData) {
			return parseSleepSummary(cavoPayload);
		} else if (dataCmd == ATCavoDataCmd.HeartRates || dataCmd == ATCavoDataCmd.HeartRate) {
			return parseHeartRateSummary(cavoPayload, 12);
		} else if (dataCmd == ATCavoDataCmd.HeartRateSummary) {
			return parseHeartRateSummary(cavoPayload, 8);

		} else if (dataCmd == ATCavoDataCmd.ExerciseData) {
			return parseExerciseSummary(cavoPayload);
		} else if (dataCmd == ATCavoDataCmd.StartOfHistoryData) {
			return new ATCavoHistorySummary(cavoPayload.getPayload());
		} else if (dataCmd == ATCavoDataCmd.Spo2HistoryData) {
			return parseSpo2HistoryData(cavoPayload);
		} else if (dataCmd == ATCavoDataCmd.DeviceInfo) {
			return parseDeviceInfo(cavoPayload);
		} else {
			return null;
		}
	}

	/**
	 * Reads one reading: a packed date, a two-byte minute offset, then single unsigned bytes for a
	 * count (added as seconds), the reading, its maximum and its minimum. The payload must hold at
	 * least these eight bytes, or ByteBuffer throws BufferUnderflowException.
	 */
	public static ATDeviceData parseSpo2HistoryData(CavoPayload cavoPayload) {
		ATBloodOxygenData data = new ATBloodOxygenData(null);
		ByteBuffer buffer = ByteBuffer.wrap(cavoPayload.getPayload()).order(ByteOrder.BIG_ENDIAN);

		byte[] datetime = new byte[2];
		buffer.get(datetime, 0, datetime.length);
		long utcBase = parseTime(datetime);
		int utcOffset = ByteUtils.toUnsigned(buffer.getShort());
		int count = ByteUtils.toUnsigned(buffer.get());
		int spo2Value = ByteUtils.toUnsigned(buffer.get());
		int maxValue = ByteUtils.toUnsigned(buffer.get());
		int minValue = ByteUtils.toUnsigned(buffer.get());

		// Adds offset minutes and count seconds to the base in milliseconds, then returns to whole
		// seconds. An offset of 90 and a count of 5 give base/1000 + 5405.
		long utc = (utcBase + ((utcOffset * 60) + count) * 1000) / 1000;
		ATBloodOxygenItem bloodOxygenItem = new ATBloodOxygenItem();
		bloodOxygenItem.setUtc(utc);
		bloodOxygenItem.setMaxSpo2(maxValue);
		bloodOxygenItem.setMinSpo2(minValue);
		bloodOxygenItem.setBloodOxygen(spo2Value);
		bloodOxygenItem.setMeasureTime(formatUtcTime(utc * 1000l));
		List<ATBloodOxygenItem> bloodOxygenItems = new ArrayList<ATBloodOxygenItem>();
		bloodOxygenItems.add(bloodOxygenItem);

		data.setBloodOxygens(bloodOxygenItems);
		data.setDataSize(bloodOxygenItems.size());
		// The UTC offset stored here is the constant 600, not the two-byte offset read above. The
		// count byte is passed on as the data offset.
		data.setUtcOffset(600);
		data.setDataOffset(count);
		return data;
	}

	private static ATDeviceData parseStepSummary(CavoPayload cavoPayload) {
		// [1B:time_slot_index][3B:steps][3B:calories][3B:distance][2B:avg
		// speed][2B:max speed][2B:min speed]
		byte[] data = cavoPayload.getPayload();

		// The payload must hold at least 16 bytes, or indexing throws
		// ArrayIndexOutOfBoundsException. All fields are big-endian and unsigned.
		int time_slot_index = data[0] & 0xff;
		int step = (((data[1] & 0xff) << 16
				| (data[2] & 0xff) << 8
				| (data[3] & 0xff)) &
				0x00ffffff);
		int cal = (((data[4] & 0xff) << 16
				| (data[5] & 0xff) << 8
				| (data[6] & 0xff)) &
				0x00ffffff);
		int distance = (((data[7] & 0xff) << 16
				| (data[8] & 0xff) << 8
				| (data[9] & 0xff)) &
				0x00ffffff);
		int avg_speed = (((data[10] & 0xff) << 8
				| (data[11] & 0xff)) & 0xffff);
		int max_speed = (((data[12] & 0xff) << 8
				| (data[13] & 0xff)) & 0xffff);
		int min_speed = (((data[14] & 0xff) << 8
				| (data[15] & 0xff)) & 0xffff);

		// The slot index counts 15-minute slots of the current local day: slot 37 is 555 minutes,
		// which is 09:15. Only hour and minute are set, so the date, seconds and milliseconds come
		// from the clock at parse time.
		Calendar current = Calendar.getInstance();
		current.set(Calendar.HOUR_OF_DAY, (time_slot_index * 15) / 60);
		current.set(Calendar.MINUTE, (time_slot_index * 15) % 60);
		long utc = current.getTime().getTime() / 1000l;
		// The calorie field is in thousandths, so a raw 12500 becomes 12.5.
		float calories = (float) (cal * 0.001);

		ATStepItem stepItem = new ATStepItem();
		stepItem.setStep(step);
		stepItem.setUtc(utc);
		stepItem.setMeasureTime(formatUtcTime(utc * 1000l));
		stepItem.setCalories(calories);
		stepItem.setDistance(distance);

		List<ATStepItem> items = new ArrayList<ATStepItem>();
		items.add(stepItem);

		ATStepSummary stepSummary = new ATStepSummary(null);
		stepSummary.setSteps(items);
		stepSummary.setDataType(0);
		stepSummary.setDataSize(items.size());
		stepSummary.setStepType(ATStepType.Summary);

		return stepSummary;
	}

	private static ATDeviceData parseDeviceInfo(CavoPayload cavoPayload) {
		return null;
	}

	/**
	 * Layout: a packed date, one skipped byte, a count of parts, then the exercise record bytes.
	 * The base date is passed to parseExercise for each record.
	 */
	private static ATDeviceData parseExerciseSummary(CavoPayload cavoPayload) {
		ATExerciseSummary exerciseSummary = new ATExerciseSummary(null);
		ByteBuffer buffer = ByteBuffer.wrap(cavoPayload.getPayload()).order(ByteOrder.BIG_ENDIAN);
		byte[] datetime = new byte[2];
		buffer.get(datetime, 0, datetime.length);
		long utcBase = parseTime(datetime);

		int resver = buffer.get();
		int parts = ByteUtils.toUnsigned(buffer.get());
		// Each pass hands every unread byte to parseExercise as one record, so the next pass finds
		// nothing left and ends the loop. A payload that stops after the header adds no item. The
		// do-while runs at least once even when the parts count is 0.
		do {
			int remaining = cavoPayload.getPayload().length - buffer.position();
			if (remaining > 0) {
				byte[] exerciseList = new byte[remaining];
				buffer.get(exerciseList, 0, exerciseList.length);
				ATExerciseData item = parseExercise(utcBase, exerciseList);

				exerciseSummary.getItems().add(item);
				parts--;
			} else {
				parts = 0;
			}

		} while (parts > 0);

		return exerciseSummary;
	}

	/**
	 * Byte 0 is skipped. Bytes 1-2 and byte 3 give the start in minutes and seconds after base
	 * midnight, byte 4 the category, bytes 5-6 and byte 7 the duration in minutes and seconds, and
	 * byte 8 the pause count. Big-endian 4-byte steps, distance and calories (in thousandths)
	 * follow, so the record must be at least 24 bytes.
	 */
	private static ATExerciseData parseExercise(long utcBase, byte[] values) {
		ATExerciseData data = new ATExerciseData(null);

		int start_time_offset = (((values[1] & 0xff) << 8) + (values[2] & 0xff));
		int start_time_second = values[3] & 0xff;

		// utcBase is in milliseconds, so it is brought to seconds before adding. A start offset of
		// 125 with 30 seconds gives base/1000 + 7530; the stop time adds the duration the same
		// way.
		long startUtc = (utcBase / 1000) + (start_time_offset * 60) + start_time_second;
		data.setStartUtc(startUtc);
		int category = values[4] & 0xff;

		int duration = (((values[5] & 0xff) << 8) + (values[6] & 0xff));
		int duration_second = values[7] & 0xff;

		data.setStopUtc(startUtc + (duration * 60) + duration_second);

		int pausesCount = values[8] & 0xff;
		int pausesTime = (((values[9] & 0xff) << 8) + (values[10] & 0xff));
		int pausesTime_second = values[11] & 0xff;

		int step = (((values[12] & 0xff) << 24) + ((values[13] & 0xff) << 16)
				+ ((values[14] & 0xff) << 8) + (values[15] & 0xff));
		int distance = (((values[16] & 0xff) << 24) + ((values[17] & 0xff) << 16)
				+ ((values[18] & 0xff) << 8) + (values[19] & 0xff));
		int calories = (((values[20] & 0xff) << 24) + ((values[21] & 0xff) << 16)
				+ ((values[22] & 0xff) << 8) + (values[23] & 0xff));

		int max_heartrate = 0;
		int avg_heartrate = 0;
		// Heart-rate fields exist only in a record of exactly 28 bytes. Any other length leaves
		// them unset on the data object.
		if (values.length == 28) {
			max_heartrate = values[24] & 0xff;
			avg_heartrate = values[25] & 0xff;
			int custom = values[26] & 0xff;
			data.setAvgHeartRate(avg_heartrate);
			data.setMaxHeartRate(max_heartrate);
		}
		if (category == 12) {
			int stepCount = step;
			int distanceValue = distance;
		}

		data.setCategory(toExerciseMode(category));
		data.setStep(step);
		data.setDistance(distance);
		data.setCalories((float) (calories * 0.001));
		data.setPausesCount(pausesCount);
		data.setTime(duration * 60 + duration_second);
		// Steps per whole minute, using integer division: 3000 steps over 25 minutes gives 120.
		// The seconds of the duration are ignored, and a zero-minute duration gives 0.
		data.setAvgStepFrequency(duration > 0 ? step / duration : 0);
		// Divides distance by the duration in hours and scales by 0.001: 5000 over 30 minutes
		// gives 5.0 / 0.5 = 10.0. The math is done in double, so a zero-minute duration does not
		// throw; it yields Infinity, or NaN when the distance is also 0.
		data.setAvgSpeed((float) ((distance * 0.001) / ((duration * 1.0) / 60.0)));
		return data;
	}

	/**
	 * Maps the device category through ATCavoType to the shared exercise type. Categories not
	 * matched below stay Running. Several device types share one target: both running types map to
	 * NewRunning, and Plank maps to BodyBuilding.
	 */
	private static ATExerciseType toExerciseMode(int type) {
		ATExerciseType mode = ATExerciseType.Running;
		ATCavoType cavoType = ATCavoType.getDataType(type);
		switch (cavoType) {
		case WalkOutDoor:
			mode = ATExerciseType.Walking;
			break;
		case RunOutDoor:
			mode = ATExerciseType.NewRunning;
			break;
		case RideOutDoor:
			mode = ATExerciseType.Cycling;
			break;
		case Spinning:
			mode = ATExerciseType.SpinningBike;
			break;
		case RunInDoor:
			mode = ATExerciseType.IndoorRunning;
			break;
		case Rowing:
			mode = ATExerciseType.Boating;
			break;
		case HIIT:
			mode = ATExerciseType.FreeMovement;
			break;
		case Stepper:
			mode = ATExerciseType.AirWalker;
			break;
		case Cycle:
			mode = ATExerciseType.IndoorCycling;
			break;
		case Rope:
			mode = ATExerciseType.JumpRope;
			break;
		case BodyBuilding:
			mode = ATExerciseType.BodyBuilding;
			break;
		case Walk:
			mode = ATExerciseType.IndoorWalk;
			break;
		case Elliptical:
			mode = ATExerciseType.Elliptical;
			break;
		case Pranayama:
			mode = ATExerciseType.CoolDown;
			break;
		case Run:
			mode = ATExerciseType.NewRunning;
			break;
		case Yoga:
			mode = ATExerciseType.Yoga;
			break;
		case Basketball:
			mode = ATExerciseType.Basketball;
			break;
		case Tennis:
			mode = ATExerciseType.Tennis;
			break;
		case Badminton:
			mode = ATExerciseType.Badminton;
			break;
		case Climb:
			mode = ATExerciseType.Mountaineering;
			break;
		case Plank:
			mode = ATExerciseType.BodyBuilding;
			break;
		case Football:
			mode = ATExerciseType.Football;
			break;
		case Baseball:
			mode = ATExerciseType.Baseball;
			break;
		case Rugby:
			mode = ATExerciseType.Rugby;
			break;
		case Pingpong:
			mode = ATExerciseType.Pingpong;
			break;
		case Cricket:
			mode = ATExerciseType.Cricket;
			break;
		case Hiking:
			mode = ATExerciseType.Hiking;
			break;
		case Skiing:
			mode = ATExerciseType.Skiing;
			break;
		}
		return mode;
	}

	/**
	 * Joins one run of readings into a single temperature series. Every reading adds its value.
	 * Each status list, though, takes only the first entry of a reading's own list and skips
	 * readings whose list is null or empty, so status lists can be shorter than the value list and
	 * need not line up with it by index.
	 */
	private static ATTemperatureData mergeTemperatureData(List<ATTemperatureData> datas) {
		List<Integer> adjustStatus = new ArrayList<Integer>();
		List<Integer> animationStatus = new ArrayList<Integer>();
		List<Integer> wearStatus = new ArrayList<Integer>();
		List<Float> temperature_values = new ArrayList<Float>();
		for (ATTemperatureData temperatureData : datas) {
			if (temperatureData.getAnimationStatus() != null && temperatureData.getAnimationStatus().size() > 0) {
				animationStatus.add(temperatureData.getAnimationStatus().get(0));
			}
			if (temperatureData.getAdjustStatus() != null && temperatureData.getAdjustStatus().size() > 0) {
				adjustStatus.add(temperatureData.getAdjustStatus().get(0));
			}
			if (temperatureData.getWearStatus() != null && temperatureData.getWearStatus().size() > 0) {
				wearStatus.add(temperatureData.getWearStatus().get(0));
			}
			temperature_values.add(temperatureData.getValue());
		}
		ATTemperatureData mergedData = new ATTemperatureData(null);
		mergedData.setAdjustStatus(adjustStatus);
		mergedData.setAnimationStatus(animationStatus);
		mergedData.setWearStatus(wearStatus);
		mergedData.setItems(temperature_values);
		return mergedData;
	}

	/**
	 * Reads fixed-size records back to back, decodes each into one reading, and cuts the stream
	 * into runs whose offsets step by an allowed gap. Each run becomes one heart-rate entry. For
	 * records longer than 8 bytes it also becomes one temperature entry. Both entries are stamped
	 * with the time of the run's first reading.
	 */
	private static ATDeviceData parseHeartRateSummary(CavoPayload cavoPayload, int header_size) {
		ATHeartRateSummary heartRateSummary = new ATHeartRateSummary(null);

		ByteBuffer buffer = ByteBuffer.wrap(cavoPayload.getPayload()).order(ByteOrder.BIG_ENDIAN);
		List<Integer> hr_values = new ArrayList<Integer>();
		List<ATTemperatureData> temperatureDatas = new ArrayList<ATTemperatureData>();

		int lastoffset = 0;
		int count = 0;
		int all_heartrates_size = cavoPayload.getPayload().length;

		// This is a do-while, so the payload must hold at least one full record. Leftover bytes
		// shorter than a record make the next get throw BufferUnderflowException.
		do {
			count++;
			byte[] heartrates = new byte[header_size];
			buffer.get(heartrates, 0, heartrates.length);

			ATTemperatureData temperatureData = parseHeartRateWithoutTemperature(heartrates, header_size);

			if (count == 1) {
				lastoffset = temperatureData.getItemOffset();

				hr_values.add(temperatureData.getHrValue());
				temperatureDatas.add(temperatureData);
			} else {
				int diff = temperatureData.getItemOffset() - lastoffset;
				// The gap is compared only with the previous kept reading. Offsets 100, 105, 110,
				// 200 keep the first three together; then 200 (a gap of 90) closes that run with
				// an interval of 5 minutes, which is 300 seconds. A repeated or decreasing offset
				// also breaks the run.
				if (diff == 1 || diff == 10 || diff == 5) {// 1, 5,10分钟的数据合并在一起
					lastoffset = temperatureData.getItemOffset();
					hr_values.add(temperatureData.getHrValue());
					temperatureDatas.add(temperatureData);
				} else {
					// The run interval is the spacing of its last two items, clamped to at least one
					// minute and then converted to seconds.
					int masureDiff = temperatureDatas.size() < 2 ? 0 : lastoffset - temperatureDatas.get(temperatureDatas.size() - 2).getItemOffset();
					if (masureDiff <= 0) {
						masureDiff = 1;
					}
					masureDiff *= 60;

					ATHeartRateData heartRateData = new ATHeartRateData(null);
					heartRateData.setHeartRates(hr_values);
					heartRateData.setOffset(masureDiff);
					heartRateData.setDataSize(temperatureDatas.size());
					heartRateData.setUtc(temperatureDatas.get(0).getUtc());
					heartRateData.setMeasureTime(formatUtcTime(heartRateData.getUtc() * 1000l));
					heartRateSummary.getHeartRates().add(heartRateData);

					// Only the 12-byte heart-rate records carry temperature, so the 8-byte summary
					// form adds heart rates alone.
					if (header_size > 8) {
						// parse TempartureData
						ATTemperatureData temp = mergeTemperatureData(temperatureDatas);
						temp.setOffset(masureDiff);
						temp.setDataSize(temp.getItems().size());
						temp.setUtc(temperatureDatas.get(0).getUtc());
						temp.setMeasureTime(formatUtcTime(temp.getUtc() * 1000l));
						heartRateSummary.getTemperatures().add(temp);
					}

					// reset data
					lastoffset = temperatureData.getItemOffset();
					// The breaking reading opens the next run rather than being lost. lastoffset
					// moves to it, so the next gap is measured from that reading.
					temperatureDatas = new ArrayList<ATTemperatureData>();
					hr_values = new ArrayList<Integer>();
					hr_values.add(temperatureData.getHrValue());
					temperatureDatas.add(temperatureData);

				}
			}

		} while (buffer.position() < all_heartrates_size);

		// Flushes the run still open after the last record, using the same interval rule. The list
		// always holds at least the last reading, and a one-reading run gets 60 seconds.
		int masureDiff = temperatureDatas.size() < 2 ? 0 : lastoffset - temperatureDatas.get(temperatureDatas.size() - 2).getItemOffset();
		if (masureDiff <= 0) {
			masureDiff = 1;
		}
		masureDiff *= 60;

		ATHeartRateData heartRateData = new ATHeartRateData(null);
		heartRateData.setHeartRates(hr_values);
		heartRateData.setOffset(masureDiff);
		heartRateData.setDataSize(temperatureDatas.size());
		heartRateData.setUtc(temperatureDatas.get(0).getUtc());
		heartRateData.setMeasureTime(formatUtcTime(heartRateData.getUtc() * 1000l));
		heartRateSummary.getHeartRates().add(heartRateData);
		if (header_size > 8) {
			// parse TempartureData
			ATTemperatureData temp = mergeTemperatureData(temperatureDatas);
			temp.setOffset(masureDiff);
			temp.setDataSize(temp.getItems().size());
			temp.setUtc(temperatureDatas.get(0).getUtc());
			temp.setMeasureTime(formatUtcTime(temp.getUtc() * 1000l));
			heartRateSummary.getTemperatures().add(temp);
		}

		return heartRateSummary;
	}

	/**
	 * Decodes one record: a packed date, a skipped byte, an item count, then size minus 4 bytes
	 * that ATTemperatureData parses itself.
	 */
	private static ATTemperatureData parseHeartRateWithoutTemperature(byte[] values, int size) {
		ATTemperatureData temperatureData = null;

		ByteBuffer buffer = ByteBuffer.wrap(values).order(ByteOrder.BIG_ENDIAN);
		byte[] datetime = new byte[2];
		buffer.get(datetime, 0, datetime.length);
		long utcBase = parseTime(datetime);

		int unknow = buffer.get();
		int itemCount = ByteUtils.toUnsigned(buffer.get());

		// The count is tested after the first read, so counts of 0 and 1 both read one body. Only
		// the object built last is returned, and each further body would have to fit in the same
		// size-byte record.
		do {
			byte[] heartrates = new byte[size - 4];
			buffer.get(heartrates, 0, heartrates.length);
			temperatureData = new ATTemperatureData(heartrates);

			// The item's time offset is taken as seconds after base midnight. The utc is stored in
			// seconds and formatted from milliseconds.
			long utc = utcBase + (temperatureData.getTimeOffset() * 1000);
			temperatureData.setUtc(utc / 1000l);
			temperatureData.setMeasureTime(formatUtcTime(utc));

			itemCount--;
		} while (itemCount > 0);

		return temperatureData;
	}

	/**
	 * Picks the sleep date key from the item's local hour. From 20:00 on, the key is lastUtc plus
	 * one day; at any other hour it is lastUtc itself. With lastUtc at base midnight, an item 1350
	 * minutes later (22:30) gets the next day's key, while an item at 02:00 keeps the base key.
	 */
	private static long formatSleepDataUtcKey(long lastUtc,long utc){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(utc*1000));
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		return (hourOfDay >= 20) ? lastUtc + (24 * 60 * 60) :
				(hourOfDay >= 0 && hourOfDay <= 10) ? lastUtc : lastUtc;
	}

	/**
	 * Each 4-byte item is decoded by toSleepItem and placed on the timeline from the packed base
	 * date. lastUtc stays at base midnight in seconds and anchors every date key.
	 */
	public static ATDeviceData parseSleepSummary(CavoPayload cavoPayload) {
		// [1B:unknow][1B:len][len 4 byte:data]
		ATSleepReportData sleepData = new ATSleepReportData(null);
		sleepData.setReportItems(new ArrayList<ATSleepReportItem>());

		ByteBuffer buffer = ByteBuffer.wrap(cavoPayload.getPayload()).order(ByteOrder.BIG_ENDIAN);

		byte[] datetime = new byte[2];
		buffer.get(datetime, 0, datetime.length);
		long utcBase = parseTime(datetime);
		long lastUtc = utcBase / 1000;
		int unknow = buffer.get();
		int itemCount = ByteUtils.toUnsigned(buffer.get());

		do {
			byte[] sleepItem = new byte[4];
			buffer.get(sleepItem, 0, sleepItem.length);

			ATSleepReportItem reportItem = toSleepItem(sleepItem);
			// The item's duration field is used as minutes after base midnight, so 90 gives base +
			// 5400 seconds. Start and end are set equal; mergeSleepData later derives real spans
			// from the next item's start.
			long utc = utcBase + ((reportItem.getDuration() * 60) * 1000);
			reportItem.setStartTime(utc / 1000);
			reportItem.setEndTime(utc / 1000);
			long dataKey =formatSleepDataUtcKey(lastUtc,utc/1000);
			// Each item overwrites the report's date, so it ends as the key of the last item.
			sleepData.setDateUtc(dataKey);
			reportItem.setDateKey(dataKey);

			sleepData.getReportItems().add(reportItem);
			itemCount--;
		} while (itemCount > 0);

		return sleepData;
	}

	/**
	 * Reads 8-byte minute-step items after the packed date, a skipped byte and a count. The
	 * do-while reads one item even when the count is 0. The payload must hold every counted item,
	 * or ByteBuffer throws.
	 */
	private static ATStepSummary parseHistoryStep(CavoPayload cavoPayload) {
		// [1B:unknow][1B:len][len 8 byte:data]
		ATStepSummary stepSummary = new ATStepSummary(null);
		stepSummary.setSteps(new ArrayList<ATStepItem>());
		stepSummary.setDataType(2);
		stepSummary.setStepType(ATStepType.Minute);

		ByteBuffer buffer = ByteBuffer.wrap(cavoPayload.getPayload()).order(ByteOrder.BIG_ENDIAN);
		byte[] datetime = new byte[2];
		buffer.get(datetime, 0, datetime.length);
		long utcBase = parseTime(datetime);
		int unknow = buffer.get();
		int itemCount = ByteUtils.toUnsigned(buffer.get());
		do {
			byte[] stepItem = new byte[8];
			buffer.get(stepItem, 0, stepItem.length);

			ATStepItem reportItem = toStepItem(stepItem);
			// Offsets count 15-minute slots after base midnight: offset 40 is 600 minutes, which
			// is 10:00. The 11-bit offset caps this at 2047 slots, so the int product stays below
			// 2^31 before it is added to the long base.
			long utc = utcBase + ((reportItem.getOffset() * 15 * 60) * 1000);
			reportItem.setUtc(utc / 1000);
			reportItem.setMeasureTime(formatUtcTime(utc));
			stepSummary.getSteps().add(reportItem);

			itemCount--;
		} while (itemCount > 0);
		stepSummary.setDataSize(stepSummary.getSteps().size());
		return stepSummary;

	}

	/**
	 * Bytes 0-1 give the big-endian duration field. Byte 2 is not read, and the low nibble of byte
	 * 3 gives the state.
	 */
	private static ATSleepReportItem toSleepItem(byte[] values) {
		ATSleepReportItem item = new ATSleepReportItem();

		int duration = ((values[0] << 8) | (values[1] & 0x00ff)) & 0xffff;
		int val = (((values[3] & 0x000f) & 0xff) & 0x0f);
		// Nibble 1 becomes state 2 and nibble 2 becomes state 3. Every other nibble, including 0,
		// becomes state 1.
		if (val == 1) {
			item.setState(2);
		} else if (val == 2) {
			item.setState(3);
		} else {
			item.setState(1);
		}
		item.setDuration(duration);
		return item;
	}

	/**
	 * Unpacks a bit-packed 8-byte item. The masks after each shift drop the sign bits that Java's
	 * signed bytes bring in.
	 */
	private static ATStepItem toStepItem(byte[] vals) {
		// The time offset is 11 bits: all of byte 0, then the top 3 bits of byte 1. Bytes 0x02 and
		// 0x40 give (2 << 3) | 2 = 18 slots.
		long time_offset = ((vals[0] & 0xff) << 3) | ((vals[1] >> 5) & 0x07);
		// Bits 4-3 of byte 1 give the exercise state, from 0 to 3.
		int exercise_state = (vals[1] >> 3) & 0x03;
		// Steps take 12 bits: the low 3 bits of byte 1, all of byte 2 and the top bit of byte 3,
		// so the largest value is 4095.
		int step = ((vals[1] & 0x07) << 9) | ((vals[2] << 1) & 0x1fe)
				| ((vals[3] >> 7) & 0x01);
		// Bits 6-3 of byte 3 give the duration, from 0 to 15. The low 3 bits of byte 3 head the
		// 19-bit calorie value in thousandths, and bytes 6-7 hold a 16-bit distance.
		int duration = (vals[3] >> 3) & 0x0f;
		int calorie = ((vals[3] & 0x07) << 16)
				| ((vals[4] << 8) & 0xff00) | (vals[5] & 0xff);
		int distance = ((vals[6] << 8) | (vals[7] & 0xff)) & 0xffff;

		ATStepItem stepItem = new ATStepItem();
		stepItem.setCalories((float) (calorie * 0.001));
		stepItem.setDistance(distance);
		stepItem.setStep(step);
		stepItem.setExerciseTime(duration);
		stepItem.setOffset((int) time_offset);
		stepItem.setMode(exercise_state);
		return stepItem;
	}

	/**
	 * Unpacks a date from two bytes. The year is in bits 6-1 of byte 0, added to 2000. The month
	 * spans bit 0 of byte 0 and the top 3 bits of byte 1, and the day is in the low 5 bits of byte
	 * 1. Returns local midnight of that day in epoch milliseconds.
	 */
	private static long parseTime(byte[] time) {
		int mon = ((time[0] & 0x01) << 3) | ((time[1] & 0xe0) >> 5);

		int year = ((time[0] & 0x7e) >> 1) + 2000;
		// The month field starts at 1 while Calendar months start at 0, so a field of 10 becomes
		// Calendar month 9. A day field of 0 is passed through, and the lenient Calendar rolls it
		// back to the previous month's last day.
		int month = (((time[0] & 0x01) << 3) | ((time[1] >> 5) & 0x07)) - 1;
		int day = (time[1] & 0x1f) + 0;

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, 0, 0, 0);
		return calendar.getTime().getTime();
	}

	/**
	 * Returns the literal string "null", not a null reference, for zero or negative times.
	 * Otherwise it formats with the shared format from ATDataProfile.
	 */
	private static String formatUtcTime(long currentTimeInMilliseconds) {
		return currentTimeInMilliseconds > 0 ? ATDataProfile.timeDateFormat.format(new Date(currentTimeInMilliseconds)) : "null";
	}

	/**
	 * Turns time-ordered items into stage spans: each kept item ends where the next kept item
	 * starts, and its duration becomes that span in minutes. When filterTime is positive, it drops
	 * items within a duration window. Totals are summed at the end.
	 */
	public static ATSleepReportData mergeSleepData(List<ATSleepReportItem> reportItems, int filterTime) {
		ATSleepReportData reportData = new ATSleepReportData(null);
		reportData.setReportItems(new ArrayList<ATSleepReportItem>());
		ATSleepReportItem lastItem = null;
		for (ATSleepReportItem reportItem : reportItems) {
			// Awake items before the first non-awake one are dropped. The first non-awake item
			// sets the bed time and becomes the open span.
			if (lastItem == null) {
				if(reportItem.getState() != ATSleepState.Awake.getValue()){
					lastItem = reportItem;
					reportData.setBedTime(reportItem.getStartTime());
				}else{
					System.err.println("filter.awake item >>" + reportItem.toString());
				}
				continue;/*no need to set end time now */
			}
			// An awake item with a duration of 600 or more that follows an open awake span is
			// skipped, so the open awake span stretches over it.
			if (lastItem.getState() == ATSleepState.Awake.getValue()
					&& reportItem.getState() == ATSleepState.Awake.getValue()
					&& reportItem.getDuration() >= 10 * 60) {
				System.err.println("filter.awake sleep >>" + reportItem.toString());
				continue;
			}
			// With a filterTime of 60, items with durations from 60 through 1200 are skipped and
			// the open span runs over them. A filterTime of 0 or less turns this filter off.
			if ((filterTime > 0 && reportItem.getDuration() >= filterTime) && reportItem.getDuration() <= 20 * 60) {
				System.err.println("filter.sleep >>" + reportItem.toString());
				continue;
			}
			// Example: an open span starting at 1000 followed by an item at 1600 gives (1600 -
			// 1000) / 60 = 10 minutes.
			lastItem.setEndTime(reportItem.getStartTime());
			int duration = (int) (lastItem.getEndTime() - lastItem.getStartTime()) / 60;
			if (duration > 0) {
				lastItem.setDuration(duration);
				reportData.getReportItems().add(lastItem);
				reportData.setGetupTime(reportItem.getEndTime());
				// The next span is a fresh copy of the current item, but the first span is the
				// caller's own object, whose end time and duration are changed in place. The span
				// still open after the loop is never added.
				lastItem = new ATSleepReportItem();
				lastItem.setStartTime(reportItem.getStartTime());
				lastItem.setDuration(reportItem.getDuration());
				lastItem.setEndTime(reportItem.getEndTime());
				lastItem.setState(reportItem.getState());
			} else {
				// A span shorter than a minute is not added and stays open, so its end moves to
				// the next kept item's start.
				System.err.println("无效的睡眠数据，时长为0 >> " + reportItem.toString());
			}
		}
		int awakeTime = 0;
		int deepSleepDuration = 0;// 深睡时长（分钟）
		int lightSleepDuration = 0;
		int awakeCount = 0;
		// Light and deep durations are added up separately. Every other state, awake included,
		// counts as one awake stretch and adds to the awake time.
		for (ATSleepReportItem reportItem : reportData.getReportItems()) {
			if (reportItem.getState() == ATSleepState.LightSleep.getValue()) {
				lightSleepDuration += reportItem.getDuration();
			} else if (reportItem.getState() == ATSleepState.DeepSleep.getValue()) {
				deepSleepDuration += reportItem.getDuration();
			} else {
				awakeCount++;
				awakeTime += reportItem.getDuration();
			}
		}

		reportData.setAwakeTime(awakeTime);
		reportData.setAwakeCount(awakeCount);
		reportData.setDeepSleepDuration(deepSleepDuration);
		reportData.setLightSleepDuration(lightSleepDuration);
		return reportData;
	}

	
	
	/**
	 * Splits items into groups by date key and merges each group into its own report.
	 */
	public static List<ATSleepReportData> parseSleepReport(List<ATSleepReportItem> reportItems, int filterTime){
		List<ATSleepReportData> reportDatas = new ArrayList<ATSleepReportData>();
		

		ConcurrentSkipListMap<Long,List<ATSleepReportItem>> dataMap = new ConcurrentSkipListMap<Long,List<ATSleepReportItem>>();
		// The list must not be empty, since the first item's key is read directly. If that key is
		// 0, the whole list goes to a single merge without splitting.
		long dateUtc = reportItems.get(0).getDateKey();
		if(dateUtc == 0 ){
			reportDatas.add(mergeSleepData(reportItems, filterTime));
			return reportDatas;
		}
		List<ATSleepReportItem> reportItemList = new ArrayList<ATSleepReportItem>();
		for(ATSleepReportItem sleepReportItem:reportItems){
			// A new group starts whenever the key changes from the previous item. Groups are
			// stored by key, so a key that comes back after another key replaces its earlier
			// group: keys A, B, A keep only the second A group.
			if(sleepReportItem.getDateKey() != dateUtc){
				dataMap.put(dateUtc, reportItemList);
				dateUtc = sleepReportItem.getDateKey();
				reportItemList = new ArrayList<ATSleepReportItem>();
			}
			reportItemList.add(sleepReportItem);
		}
		dataMap.put(dateUtc, reportItemList);
		
		// The skip-list map keeps keys sorted, so reports come out smallest key first, whatever
		// the input order.
		for(Long key : dataMap.keySet()){
			reportDatas.add(mergeSleepData(dataMap.get(key), filterTime));
		}
		
		
		return reportDatas;
	}
}
