/*
 * Holds one pressure reading and decodes it from either of two packet layouts, one per
 * constructor. The single-argument constructor reads a big-endian record whose 32-bit flag word
 * decides which optional fields follow. The two-argument constructor reads a record with a
 * one-byte flag and an optional status, battery and signal tail. Both read optional fields in a
 * fixed order that must match the sender, and both set the unit to mmHg unless the kPa bit is set.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.other.CurrentTime;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;

public class LSBloodPressure extends IDeviceData {
	private int systolic;
	private int diastolic;
	private int meanPressure;
	private long utc;
	private int pulseRate;
	private int userNumber;
	private int battery;
	private String unit;
	private BPMStatusInfo status;
	private int remainCount;
	private BPMErrorData errorData;
	private int respCode;
	private int bleRssi;

	public int getBleRssi() {
		return bleRssi;
	}

	public void setBleRssi(int bleRssi) {
		this.bleRssi = bleRssi;
	}

	public int getRespCode() {
		return respCode;
	}

	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}

	public BPMErrorData getErrorData() {
		return errorData;
	}

	public void setErrorData(BPMErrorData errorData) {
		this.errorData = errorData;
	}

	public int getSystolic() {
		return systolic;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public int getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(int diastolic) {
		this.diastolic = diastolic;
	}

	public int getMeanPressure() {
		return meanPressure;
	}

	public void setMeanPressure(int meanPressure) {
		this.meanPressure = meanPressure;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public int getPulseRate() {
		return pulseRate;
	}

	public void setPulseRate(int pulseRate) {
		this.pulseRate = pulseRate;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public BPMStatusInfo getStatus() {
		return status;
	}

	public void setStatus(BPMStatusInfo status) {
		this.status = status;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	@Override
	public String toString() {
		return "BloodPressure{" +
				", systolic=" + systolic +
				", diastolic=" + diastolic +
				", meanPressure=" + meanPressure +
				", utc=" + utc +
				", pulseRate=" + pulseRate +
				", userNumber=" + userNumber +
				", battery=" + battery +
				", unit='" + unit + '\'' +
				", status=" + status +
				", remainCount=" + remainCount +
				", respCode=" + respCode +
				", measureTime='" + measureTime + '\'' +
				", broadcastId='" + broadcastId + '\'' +
				", bleRssi='" + bleRssi + '\'' +
				", timeZone='" + TimeZone.getDefault() + '\'' +
				'}';
	}


	public LSBloodPressure() {
	}

	/**
	 * The fixed part is 14 bytes: remaining count, a 4-byte flag word, then systolic, diastolic,
	 * mean pressure and status as signed shorts. Example: flag 0x0B sets kPa, pulse rate and time,
	 * so the pulse sits at offsets 14-15 and the time at 16-19, 20 bytes in all. There is no try
	 * block, so a short array throws BufferUnderflowException to the caller.
	 */
	public LSBloodPressure(byte[] srcData) {
		// A null or empty array leaves every field at its default and srcData unset.
		if (srcData == null || srcData.length <= 0) {
			return;
		}
		this.srcData = srcData;
		ByteBuffer byteBuffer = ByteBuffer.wrap(srcData);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		this.remainCount = byteBuffer.getShort();//剩余测量包
		int flag = byteBuffer.getInt();
		this.systolic = byteBuffer.getShort();
		this.diastolic = byteBuffer.getShort();
		this.meanPressure = byteBuffer.getShort();
		short statusValue = byteBuffer.getShort();
		setStatus(BPMStatusInfo.parseA6Status(statusValue));
		//单位
		setUnit("mmHg");
		//单位,0-mmHg,1-kPa
		int unitValue = flag & 0x01;
		if (unitValue == 1) {
			setUnit("kPa");
		}
		int pulseRateValue = (flag & 0x02) >> 1;
		//脉率
		if (pulseRateValue == 1) {
			setPulseRate(byteBuffer.getShort());
		}
		int userValue = (flag & 0x04) >> 2;
		//用户
		if (userValue == 1) {
			setUserNumber(byteBuffer.get());
		}
		//时间
		int timeValue = (flag & 0x08) >> 3;
		if (timeValue == 1) {
			int utc = byteBuffer.getInt();
			long measureUtc= this.formatVendorUtc(utc);
			setUtc(measureUtc);
			this.setMeasureTime(this.utcToString(measureUtc));
		}

		// 跳过1个字节,不存储
		int skipValue = (flag & 0x100) >> 8;
		if (skipValue == 1) {
			byteBuffer.get();
		}

		//自定义
		int customizedValue = (flag & 0x200) >> 9;
		if (customizedValue == 1) {
			//继续读取7个字节,不存储
			byte[] customized = new byte[7];
			byteBuffer.get(customized, 0, customized.length);
		}
	}

	/**
	 * After the flag byte come systolic, diastolic and mean pressure as two-byte values from
	 * ByteUtils.toUnsignedShort. Optional fields follow in bit order: bit 1 is a 7-byte time
	 * decoded by CurrentTime, bit 2 a 2-byte pulse rate, bit 3 a one-byte user id and bit 4 a
	 * 2-byte status. These bits differ from the other constructor, where bit 1 means pulse rate. A
	 * read past the end throws inside the try block and is printed, leaving the fields set so far
	 * intact.
	 */
	public LSBloodPressure(byte[] srcData, boolean isBleData) {
		try {
			if (srcData != null && srcData.length != 0) {
				this.srcData = srcData;
				int postion = 0;

				// postion holds the next unread offset, so every later offset depends on which
				// earlier flag bits were set.
				byte flag = srcData[postion++];

				byte[] systolicBytes = new byte[2];
				System.arraycopy(srcData, postion, systolicBytes, 0, systolicBytes.length);
				postion += systolicBytes.length;
				setSystolic(ByteUtils.toUnsignedShort(systolicBytes));

				byte[] diastolicBytes = new byte[2];
				System.arraycopy(srcData, postion, diastolicBytes, 0, diastolicBytes.length);
				postion += diastolicBytes.length;
				setDiastolic(ByteUtils.toUnsignedShort(diastolicBytes));

				byte[] meanPressureBytes = new byte[2];
				System.arraycopy(srcData, postion, meanPressureBytes, 0, meanPressureBytes.length);
				postion += meanPressureBytes.length;
				setMeanPressure(ByteUtils.toUnsignedShort(meanPressureBytes));

				boolean isKpa = (flag & 1) == 1;
				boolean hasTimeStamp = (flag & 2) == 2;
				boolean hasPulseRate = (flag & 4) == 4;
				boolean hasUserId = (flag & 8) == 8;
				boolean hasMeasurementStatus = (flag & 0x10) == 0x10;

				setUnit("mmHg");
				if (isKpa) {
					setUnit("kPa");
				}

				if (hasTimeStamp) {
					byte[] utcTime = new byte[7];
					System.arraycopy(srcData, postion, utcTime, 0, utcTime.length);
					postion += utcTime.length;
					CurrentTime currentTime = new CurrentTime(utcTime);
					setUtc(currentTime.getUtc());
					setMeasureTime(this.formatUtc(currentTime.getUtc()));
				}

				if (hasPulseRate) {
					byte[] pulseRates = new byte[2];
					System.arraycopy(srcData, postion, pulseRates, 0, pulseRates.length);
					setPulseRate(ByteUtils.toUnsignedShort(pulseRates));
					postion += pulseRates.length;
				}

				if (hasUserId == true) {
					int userId = ByteUtils.toUnsigned(srcData[postion]);
					postion++;
					setUserNumber(userId);
				}

				// A flag of exactly 0x7e has bit 4 set, yet its 2-byte status is not read, so the
				// tail below starts two bytes earlier.
				if (hasMeasurementStatus && flag != 0x7e) {
					byte[] measurementStatus = new byte[2];
					System.arraycopy(srcData, postion, measurementStatus, 0, measurementStatus.length);
					postion += measurementStatus.length;

					setStatus(new BPMStatusInfo(measurementStatus));
				}
				// When at least three bytes remain, they are read as a one-byte status that
				// replaces any status set above, then a battery value and a signal strength.
				// Example: flag 0x06 reads time and pulse and ends at offset 16, so a 19-byte
				// array supplies these three from offsets 16, 17 and 18.
				if ((postion + 3) <= srcData.length) {
					byte[] status = new byte[1];
					System.arraycopy(srcData, postion, status, 0, status.length);
					postion++;
					this.status = new BPMStatusInfo(status);
					// 电池电量
					byte[] bt = new byte[1];
					System.arraycopy(srcData, postion, bt, 0, bt.length);
					this.battery = toUnsignedInt(bt[0]);
					postion++;
					//rssi
					byte[] bleRssi = new byte[1];
					System.arraycopy(srcData, postion, bleRssi, 0, bleRssi.length);
					// The signal byte is read unsigned and negated, so 0x50 becomes -80.
					this.bleRssi = -toUnsignedInt(bleRssi[0]);
					postion++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
