/*
 * Holds a measurement schedule setting and converts it to and from a 12-byte little-endian record.
 * The byte constructor and getData use the same field order, so a record parsed and then
 * re-encoded without changes keeps its layout. getCmd supplies the fixed command code that goes
 * with the record. Fields stay at zero, false and null until the byte constructor or the setters
 * fill them.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BPMTimeInterval extends IDeviceData {
	public BPMTimeInterval() {

	}

	/**
	 * Offsets are 0-1 napDuration, 2 napStartHour, 3 napStartMin, 4-5 nightDuration, 6
	 * nightStartHour, 7 nightStartMinute, 8 nightIntervalMin, 9 dayIntervalMin, 10 display state
	 * and 11 the auto-send flag. An array shorter than 12 bytes leaves every field at its default,
	 * and bytes past offset 11 are ignored.
	 */
	public BPMTimeInterval(byte[] timeData) {
		if (timeData == null || timeData.length < 12) {
			return;
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(timeData);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		napDuration = byteBuffer.getShort();
		napStartHour = ByteUtils.toUnsigned(byteBuffer.get());
		napStartMin = ByteUtils.toUnsigned(byteBuffer.get());
		nightDuration = ByteUtils.toUnsigned(byteBuffer.getShort());
		nightStartHour = ByteUtils.toUnsigned(byteBuffer.get());
		nightStartMinute = ByteUtils.toUnsigned(byteBuffer.get());
		nightIntervalMin = ByteUtils.toUnsigned(byteBuffer.get());
		dayIntervalMin = ByteUtils.toUnsigned(byteBuffer.get());
		displayState = BPMDisplayState.getDisplayState(ByteUtils.toUnsigned(byteBuffer.get()));
		// Only the value 1 turns auto-send on; 0 and every other value turn it off.
		autoSendData = ByteUtils.toUnsigned(byteBuffer.get()) == 1 ? true : false;
	}

	public int getNapDuration() {
		return napDuration;
	}

	public void setNapDuration(int napDuration) {
		this.napDuration = napDuration;
	}

	public int getNapStartHour() {
		return napStartHour;
	}

	public void setNapStartHour(int napStartHour) {
		this.napStartHour = napStartHour;
	}

	public int getNapStartMin() {
		return napStartMin;
	}

	public void setNapStartMin(int napStartMin) {
		this.napStartMin = napStartMin;
	}

	public int getNightDuration() {
		return nightDuration;
	}

	public void setNightDuration(int nightDuration) {
		this.nightDuration = nightDuration;
	}

	public int getNightStartHour() {
		return nightStartHour;
	}

	public void setNightStartHour(int nightStartHour) {
		this.nightStartHour = nightStartHour;
	}

	public int getNightStartMinute() {
		return nightStartMinute;
	}

	public void setNightStartMinute(int nightStartMinute) {
		this.nightStartMinute = nightStartMinute;
	}

	public int getNightIntervalMin() {
		return nightIntervalMin;
	}

	public void setNightIntervalMin(int nightIntervalMin) {
		this.nightIntervalMin = nightIntervalMin;
	}

	public int getDayIntervalMin() {
		return dayIntervalMin;
	}

	public void setDayIntervalMin(int dayIntervalMin) {
		this.dayIntervalMin = dayIntervalMin;
	}

	public BPMDisplayState getDisplayState() {
		return displayState;
	}

	public void setDisplayState(BPMDisplayState displayState) {
		this.displayState = displayState;
	}

	public boolean isAutoSendData() {
		return autoSendData;
	}

	public void setAutoSendData(boolean autoSendData) {
		this.autoSendData = autoSendData;
	}

	/**
	 * Writes the same 12 fields, in the constructor's order, into a 20-byte buffer and returns
	 * only the 12 bytes written. Each int is narrowed by a cast, so a napDuration of 90 becomes
	 * 0x5A 0x00, and an hour of 300 would be written as 44. displayState must be set before this
	 * call, because its status is read here.
	 */
	public byte[] getData() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(20);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putShort((short) napDuration);
		byteBuffer.put((byte) napStartHour);
		byteBuffer.put((byte) napStartMin);
		byteBuffer.putShort((short) nightDuration);
		byteBuffer.put((byte) nightStartHour);
		byteBuffer.put((byte) nightStartMinute);
		byteBuffer.put((byte) nightIntervalMin);
		byteBuffer.put((byte) dayIntervalMin);
		byteBuffer.put((byte) displayState.getStatus());
		byteBuffer.put((byte) (autoSendData ? 1 : 0));
		return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
	}

	@Override
	public int getCmd() {
		return 0x8a01;
	}

	@Override
	public String toString() {
		return "MeasurementTimeInterval [napDuration=" + napDuration + ", napStartHour=" + napStartHour
				+ ", napStartMin=" + napStartMin + ", nightDuration=" + nightDuration + ", nightStartHour="
				+ nightStartHour + ", nightStartMinute=" + nightStartMinute + ", nightIntervalMin=" + nightIntervalMin
				+ ", dayIntervalMin=" + dayIntervalMin + ", displayState=" + displayState + ", autoSendData="
				+ autoSendData + "]";
	}

	private int napDuration;

	private int napStartHour;

	private int napStartMin;

	private int nightDuration;

	private int nightStartHour;

	private int nightStartMinute;

	private int nightIntervalMin;

	private int dayIntervalMin;

	private BPMDisplayState displayState;

	private boolean autoSendData;
}
