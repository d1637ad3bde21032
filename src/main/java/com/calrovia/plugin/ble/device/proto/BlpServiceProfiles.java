/*
 * Holds Bluetooth GATT UUIDs grouped by service: user data, weight scale, body composition,
 * battery, current time and blood pressure, plus vendor blood-pressure characteristics. Each UUID
 * is eight hex digits followed by the Bluetooth base UUID tail, so the constants differ only in
 * their first group. Two helpers compare a discovered service UUID with the weight-scale and
 * blood-pressure service UUIDs, and both return false for null.
 */
package com.calrovia.plugin.ble.device.proto;

import java.util.UUID;

/**
 * 标准蓝牙constants
 *
 */
public class BlpServiceProfiles {
	
	/**
	 * The Bluetooth base UUID after its first group; putting eight hex digits in front, as with
	 * 0000181D, gives the full form 0000181D-0000-1000-8000-00805f9b34fb.
	 */
	private final static String COMMON_TAIL = "-0000-1000-8000-00805f9b34fb";
	/**
	 * Return whether is it standard weight scale
	 * @param uuid
	 * @return
	 */
	public static boolean isStandardWeightScale(UUID uuid){
		// A null UUID returns false instead of throwing; otherwise the UUID must equal
		// Weight.SERVICE exactly, so a characteristic UUID such as Weight.MEASUREMENT does not
		// match.
		if(uuid != null){
			if(uuid.equals(BlpServiceProfiles.Weight.SERVICE)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return whether is it standard blood pressure
	 * @param uuid
	 * @return
	 */
	public static boolean isStandardBloodPressure(UUID uuid){
		// Same rule as the weight check, against BloodPressure.SERVICE only; the vendor
		// BMPCustomService UUID does not match here.
		if(uuid != null){
			if(uuid.equals(BlpServiceProfiles.BloodPressure.SERVICE)){
				return true;
			}
		}
		return false;
	}

	/**
	 * User Data Service
	 */
	public final static class User {
		
		/**
		 * Only SERVICE identifies the user data service itself; the constants after it are
		 * characteristic UUIDs in that group, matched against characteristics rather than
		 * services.
		 */
		public static final UUID SERVICE = UUID.fromString("0000181C"+ COMMON_TAIL);
		
		public static final UUID FIRST_NAME = UUID.fromString("00002A8A"+COMMON_TAIL);
		public static final UUID LAST_NAME = UUID.fromString("00002A90"+COMMON_TAIL);
		public static final UUID EMAIL_ADDRESS = UUID.fromString("00002A87"+COMMON_TAIL);
		public static final UUID AGE = UUID.fromString("00002A80"+COMMON_TAIL);
		public static final UUID BRITH_DAY = UUID.fromString("00002A85"+COMMON_TAIL);
		public static final UUID GENDER = UUID.fromString("00002A8C"+COMMON_TAIL);
		public static final UUID WEIGHT = UUID.fromString("00002A98"+COMMON_TAIL);
		public static final UUID HEIGHT = UUID.fromString("00002A8E"+COMMON_TAIL);
		/**
		 * Maximal oxygen uptake
		 */
		public static final UUID VO2_MAX = UUID.fromString("00002A96"+COMMON_TAIL);
		public static final UUID HEART_RATE_MAX = UUID.fromString("00002A8D"+COMMON_TAIL);
		public static final UUID RESTING_HEART_RATE = UUID.fromString("00002A92"+COMMON_TAIL);
		public static final UUID DATABASE_CHANGE_INCREMENT = UUID.fromString("00002A99"+COMMON_TAIL);
		public static final UUID INDEX = UUID.fromString("00002A9A"+COMMON_TAIL);
		public static final UUID CONTROL_POINT = UUID.fromString("00002A9F"+COMMON_TAIL);
		public static final UUID LANGUAGE = UUID.fromString("00002AA2"+COMMON_TAIL);
		
	}

	/**
	 * Weight Scale Service
	 */
	public static final class Weight {

		/**
		 * This is the value isStandardWeightScale compares against.
		 */
		public static final UUID SERVICE = UUID.fromString("0000181D"+COMMON_TAIL);
		
		public static final UUID FEATURE = UUID.fromString("00002A9E"+COMMON_TAIL);
		public static final UUID MEASUREMENT = UUID.fromString("00002A9D"+COMMON_TAIL);
		
	}
	
	/**
	 * Body Composition Service
	 */
	public final static class BodyComposition {
		
		/**
		 * No helper in this class tests for this service, so callers compare against this constant
		 * directly.
		 */
		public static final UUID SERVICE = UUID.fromString("0000181B"+COMMON_TAIL);
		
		/**
		 * Body composition feature characteristic
		 */
		public static final UUID FEATURE = UUID.fromString("00002A9B"+COMMON_TAIL);
		/**
		 * Body composition measurement characteristic
		 */
		public static final UUID MEASUREMENT = UUID.fromString("00002A9C"+COMMON_TAIL);
		
	}
	
	/**
	 * Battery Service
	 */
	public final static class Battery {
		
		/**
		 * The battery group holds just the service UUID and its single level characteristic.
		 */
		public static final UUID SERVICE = UUID.fromString("0000180F"+COMMON_TAIL);
		public static final UUID BATTERY_LEVEL = UUID.fromString("00002A19"+COMMON_TAIL);
		
	}
	
	/**
	 * Current Time Service
	 */
	public final static class TimeService {
		public static final UUID SERVICE = UUID.fromString("00001805" + COMMON_TAIL);

		public static final UUID CURRENT_TIME = UUID.fromString("00002A2B"+COMMON_TAIL);
		public static final UUID LOCAL_TIME = UUID.fromString("00002A0F"+COMMON_TAIL);
		public static final UUID REFERENCE_TIME = UUID.fromString("00002A14"+COMMON_TAIL);
	}

	/**
	 * 血压计(血压临床)常量
	 *
	 */
	public final static class BloodPressure{
		
		/**
		 * This is the value isStandardBloodPressure compares against.
		 */
		public static final UUID SERVICE = UUID.fromString("00001810"+COMMON_TAIL);
		
		public static final UUID FEATURE = UUID.fromString("00002A49"+COMMON_TAIL);
		public static final UUID MEASUREMENT = UUID.fromString("00002A35"+COMMON_TAIL);
		public static final UUID CUFF = UUID.fromString("00002A36"+COMMON_TAIL);
		/**
		 * ERROR, CUSTOM_BIND and ADC are built with the same base tail as the other entries, so
		 * their form alone does not set them apart.
		 */
		public static final UUID ERROR = UUID.fromString("00002BDD"+COMMON_TAIL);
		public static final UUID CUSTOM_BIND  = UUID.fromString("00002BDE"+COMMON_TAIL);
		public static final UUID ADC  = UUID.fromString("0000FE59"+COMMON_TAIL);


		// Blood pressure custom service UUIDs

		public static final UUID BMPCustomService = UUID.fromString("00008A81-0000-1000-8000-00805f9b34fb");
		/**
		 * These vendor UUIDs are written out in full instead of using COMMON_TAIL, yet end in the
		 * same tail; their first groups run from 8A01 to 8A08 with no 8A07.
		 */
		public static final UUID BMPMeasurementTimeInterval = UUID.fromString("00008A01-0000-1000-8000-00805f9b34fb");
		public static final UUID BMPMeasurementInformation = UUID.fromString("00008A02-0000-1000-8000-00805f9b34fb");
		public static final UUID BMPMeasurementDelete = UUID.fromString("00008A03-0000-1000-8000-00805f9b34fb");
		public static final UUID BMPMeasurementGetLatest = UUID.fromString("00008A04-0000-1000-8000-00805f9b34fb");
		public static final UUID BMPMeasurementErrorData = UUID.fromString("00008A05-0000-1000-8000-00805f9b34fb");
		public static final UUID BMPMeasurement24h = UUID.fromString("00008A06-0000-1000-8000-00805f9b34fb");
		public static final UUID BMPCloseBTConnection = UUID.fromString("00008A08-0000-1000-8000-00805f9b34fb");
	}
	
}
