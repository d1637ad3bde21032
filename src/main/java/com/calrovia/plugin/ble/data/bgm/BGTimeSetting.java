/*
 * Encodes a clock-setting frame for a glucose meter from a Unix time in seconds: a fixed header,
 * six date-and-time bytes, and a checksum spread one hex digit per byte, all wrapped in 0x7B and
 * 0x7D.
 */
package com.calrovia.plugin.ble.data.bgm;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.ChecksumUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.util.Arrays;
import java.util.Calendar;

/**
 * 血糖仪时间同步设置
 */
public class BGTimeSetting extends LSDeviceSyncSetting
{
	private static final String HEADER = "0110012044660006";

	/**
	 * 时间戳
	 */
	private long utc;

	public long getUtc()
	{
		return utc;
	}

	public void setUtc(long utc)
	{
		this.utc = utc;
	}

	public BGTimeSetting()
	{
		super();
		utc = System.currentTimeMillis() / 1000;
	}

	public BGTimeSetting(long utc)
	{
		super();
		this.utc = utc;
	}

	@Override
	public byte[] encodeCmdBytes()
	{
		// Zero or negative times, including any set through setUtc, yield null instead of a frame.
		if (utc <= 0)
		{
			return null;
		}
		// Calendar.getInstance uses the default time zone, so the bytes carry this host's local
		// time, not UTC.
		Calendar cal = Calendar.getInstance();
		try
		{
			// 月是0-11（一月为0，二月为1，十二月为11）
			cal.setTime(new Date(utc * 1000));
			// The year is sent as an offset from 2000 so that it fits in one byte.
			int year = (cal.get(Calendar.YEAR) - 2000);
			int month = (cal.get(Calendar.MONTH) + 1);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);

			byte[] dataHeader = ByteUtils.hexToBytes(HEADER);
			// Ten bytes leaves room to spare for the six time bytes; the copyOf below trims the
			// array to what was written.
			int capacity = 10 + dataHeader.length;
			ByteBuffer buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(dataHeader);
			buffer.put((byte) year);
			buffer.put((byte) month);
			buffer.put((byte) day);
			buffer.put((byte) hour);
			buffer.put((byte) minute);
			buffer.put((byte) second);
			byte[] ary = Arrays.copyOf(buffer.array(), buffer.position());
			int checksum = ChecksumUtil.checksum(ary, ByteOrder.LITTLE_ENDIAN);
			String checkStr = String.format("%02X", checksum);

			// 校验和的每个十六进制字符各占一个字节
			StringBuffer radStr = new StringBuffer();
			for (int i = 0; i < checkStr.length(); i++)
			{
				// For a checksum of 0x3A, "3A" becomes "030A", which decodes to the bytes 0x03 and
				// 0x0A.
				radStr.append(String.format("0%s", String.valueOf(checkStr.charAt(i))));
			}
			byte[] checkAry = ByteUtils.hexToBytes(radStr.toString());
			buffer = ByteBuffer.allocate(ary.length + checkAry.length + 2);
			buffer.put((byte) 0x7B);
			buffer.put(ary);
			buffer.put(checkAry);
			buffer.put((byte) 0x7D);

			ary = Arrays.copyOf(buffer.array(), buffer.position());
			return ary;
		} catch (Exception e)
		{
			// Any failure is printed and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getCmd()
	{
		this.cmd = 0x4466;
		return this.cmd;
	}
}
