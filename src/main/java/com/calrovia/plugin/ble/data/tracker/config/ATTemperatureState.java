/*
 * Carries the switch for continuous temperature measurement under the TemperatureControl tag's
 * type. It is built only from a boolean and only encoded.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;

/**
 * 体温连续测量（开关）
 */
public class ATTemperatureState extends ATConfigItem {
	// check or uncheck
	private boolean state;

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public ATTemperatureState(boolean state) {
		this.state = state;
		this.type = ATSettingTag.TemperatureControl.getValue();
	}

	@Override
	public String toString() {
		return "ATTemperatureState{" + ", state=" + state + ", type=" + type + '}';
	}

	@Override
	public byte[] encodeCmdBytes() {
		// The three bytes are type, length 1, then 1 for on or 0 for off. They are built directly
		// rather than trimmed from a scratch buffer.
		return new byte[] { (byte) type, 0x01, (byte) (state ? 1 : 0) };
	}

	@Override
	public int getCmd() {
		return 0;
	}

	@Override
	public int countOfItem() {
		return 1;
	}

}
