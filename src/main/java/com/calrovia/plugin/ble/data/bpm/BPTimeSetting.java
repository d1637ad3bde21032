/*
 * Builds the command that pushes a time to the device as a count of seconds from a fixed reference
 * time. The no-argument constructor fills utc from toVendorUtc, while the two-argument one takes
 * the caller's value. encodeCmdBytes packs utc and encodes it through SettingMsg with whatever key
 * setEncryptKey last stored. timeZone is stored and printed but is not written into the command.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BPTimeSetting extends LSDeviceSyncSetting {
	public byte[] getEncryptKey() {
		return mEncryptKey;
	}

	public void setEncryptKey(byte[] encryptKey) {
		this.mEncryptKey = encryptKey;
	}

	private int utc;
	private int timeZone;
	private byte[] mEncryptKey;

	public int getUtc() {
		return utc;
	}

	public void setUtc(int utc) {
		this.utc = utc;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public String toString() {
		return "ScaleTimeSetting{" +
				"utc=" + utc +
				", timeZone=" + timeZone +
				", cmd=" + cmd +
				'}';
	}

	public BPTimeSetting(int utc, int timeZone) {
		this.utc = utc;
		this.timeZone = timeZone;
	}

	public BPTimeSetting() {
		this.utc = (int) toVendorUtc();
	}

	@Override
	public byte[] encodeCmdBytes() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(20);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		byteBuffer.put((byte) 1);
		byteBuffer.putInt(utc);

		byte[] messageData = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
		SettingMsg messageBpm = new SettingMsg(LSScaleCmd.PushBpmTime, messageData);
		return messageBpm.encode(getEncryptKey());
	}

	@Override
	public int getCmd() {
		return LSScaleCmd.PushBpmTime.getValue();
	}
	/**
	 * Rebuilds the local wall-clock time as text and parses it in the Asia/Shanghai zone. It then
	 * subtracts the reference time parsed in that same zone and divides the milliseconds by 1000.
	 * Because both ends use one zone, a local clock reading exactly one day after the reference
	 * gives 86400.
	 */
	public static long toVendorUtc() {
		Calendar cal = Calendar.getInstance();
		String year = cal.get(Calendar.YEAR) + "";
		String month = (cal.get(Calendar.MONTH) + 1) + "";
		String day = cal.get(Calendar.DATE) + "";
		String hour = cal.get(Calendar.HOUR_OF_DAY) + "";
		String minute = cal.get(Calendar.MINUTE) + "";
		String second = cal.get(Calendar.SECOND) + "";
		String time = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;

		String referTimeString = "2010-01-01 00:00:00";

		Date referDateTime = null;
		Date date = null;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			date = simpleDateFormat.parse(time);
			referDateTime = simpleDateFormat.parse(referTimeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date != null && referDateTime != null) {
			return (date.getTime() - referDateTime.getTime()) / 1000L;
		}
		// A parse failure makes this return 0 instead of throwing.
		return 0;
	}
}
