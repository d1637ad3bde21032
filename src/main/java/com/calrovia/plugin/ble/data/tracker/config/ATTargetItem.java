/*
 * Holds one exercise goal: an on flag, a goal kind from ATEncourageType and a target number. It
 * decodes the goal from a seven-byte big-endian record. Unlike its siblings it does not extend
 * ATConfigItem and has no encoder.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATEncourageType;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 运动目标设置
 */
public class ATTargetItem {
	private boolean state;
	private ATEncourageType type;
	private int value;

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public ATEncourageType getType() {
		return type;
	}

	public void setType(ATEncourageType type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ATTargetItem{" + ", state=" + state + ", type=" + type + ", value=" + value + '}';
	}

	/**
	 * This constructor leaves state false.
	 */
	public ATTargetItem(ATEncourageType type, int value) {
		this.type = type;
		this.value = value;
	}

	public ATTargetItem(byte[] bytes) {
		try {
			// Seven bytes hold one flag byte, a two-byte kind and a four-byte target. Shorter
			// input leaves all fields at their defaults, and bytes past the seventh are ignored.
			if (bytes == null || bytes.length < 7)
				return;

			ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
			this.state = ByteUtils.toUnsigned(buffer.get()) == 1;
			// The kind code is read unsigned before ATEncourageType.parseTargetType maps it.
			this.type = ATEncourageType.parseTargetType(ByteUtils.toUnsigned(buffer.getShort()));
			// The target is read as a signed int, so 0xFFFFFFFF gives -1.
			this.value = buffer.getInt();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
