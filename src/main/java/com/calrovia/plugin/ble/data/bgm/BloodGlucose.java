/*
 * Decodes one glucose reading from meter bytes in two layouts: real-time, as passed by
 * BGStatusInfo and stamped with the current time, and historical, which starts with five time
 * bytes. The unit string only decides how the value bytes are scaled.
 */
package com.calrovia.plugin.ble.data.bgm;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.other.CurrentTime;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 血糖
 */
public class BloodGlucose extends IDeviceData
{
	public static final String UNIT_MMOL = "mmol/L";
	public static final String UNIT_MG = "mg/dL";

	/**
	 * 数值
	 */
	private float value;
	/**
	 * 单位
	 */
	private String unit;
	/**
	 * 时间戳
	 */
	private long utc;

	/**
	 * 状态
	 */
	private int status;

	/**
	 * 数据类型
	 */
	private int dataType;
	/**
	 * 是否是历史数据
	 */
	private boolean historicalData;

	public boolean isHistoricalData()
	{
		return historicalData;
	}

	public void setHistoricalData(boolean historicalData)
	{
		this.historicalData = historicalData;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public long getUtc()
	{
		return utc;
	}

	public void setUtc(long utc)
	{
		this.utc = utc;
	}

	@Override
	public String toString()
	{
		return "LSBloodGlucose{" + ", srcData = " + ByteUtils.bytesToHex(srcData) + ", value=" + value
				+ ", unit='" + unit + '\'' + ", utc=" + utc + ", status=" + status + ", dataType=" + dataType
				+ ", historicalData=" + historicalData
				+ ", measureTime=" + measureTime + '}';
	}

	/**
	 * A null or empty array returns at once, leaving every field, unit included, at its default.
	 */
	public BloodGlucose(byte[] srcData, String unit, boolean realtime)
	{
		if (srcData == null || srcData.length <= 0)
		{
			return;
		}
		this.srcData = srcData;
		this.unit = unit;
		// 两种格式的数据：实时数据与历史数据
		if (realtime && srcData.length >= 4)
		{
			this.historicalData = false;

			ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
			// Real-time bytes carry no time, so the reading is stamped with the current time in
			// seconds.
			utc = (System.currentTimeMillis() / 1000);
			// 先计算数值
			if (unit != null && UNIT_MG.equalsIgnoreCase(unit))
			{
				// The value bytes are base-100 digits, not a 16-bit integer: bytes 0x01 and 0x2C
				// give 1*100+44 = 144 mg/dL.
				value = (ByteUtils.toUnsignedInt(buffer.get()) * 100 + ByteUtils.toUnsignedInt(buffer.get()));
			} else
			{
				// Any unit other than mg/dL, null included, is treated as mmol/L with one decimal
				// place: bytes 0x00 and 0x37 give 0.1*55 = 5.5.
				value = (float) (0.1 * (ByteUtils.toUnsignedInt(buffer.get()) * 100
						+ ByteUtils.toUnsignedInt(buffer.get())));
			}
			status = (ByteUtils.toUnsignedInt(buffer.get()));
			// 结果标识
			dataType = (ByteUtils.toUnsignedInt(buffer.get()));
		} else
		{
			this.historicalData = true;
			ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);

			// Historical records begin with five time bytes passed to CurrentTime.formatTime, the
			// first offset by 2000 as the year; the value pair then starts at offset 5, so this
			// layout reads 9 bytes.
			utc = CurrentTime.formatTime(ByteUtils.toUnsignedInt(buffer.get()) + 2000,
					ByteUtils.toUnsignedInt(buffer.get()), ByteUtils.toUnsignedInt(buffer.get()),
					ByteUtils.toUnsignedInt(buffer.get()), ByteUtils.toUnsignedInt(buffer.get()));
			measureTime = formatUtc(utc);
			// 先计算数值
			if (unit != null && UNIT_MG.equalsIgnoreCase(unit))
			{
				value = (ByteUtils.toUnsignedInt(buffer.get()) * 100 + ByteUtils.toUnsignedInt(buffer.get()));
			} else
			{
				value = (float) (0.1 * (ByteUtils.toUnsignedInt(buffer.get()) * 100
						+ ByteUtils.toUnsignedInt(buffer.get())));
			}
			// In both layouts, status and result type come last, one unsigned byte each.
			status = (ByteUtils.toUnsignedInt(buffer.get()));
			// 结果标识
			dataType = (ByteUtils.toUnsignedInt(buffer.get()));
		}
	}
}
