/*
 * Decodes a single pairing flag reported by the device. The class only receives, so encodeCmdBytes
 * returns null and countOfItem reports zero items.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * 系统配对信息
 */
public class ATSystemPairMsg extends ATConfigItem {
	private boolean state;

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "ATSystemPairMsg{" + "state=" + state + '}';
	}

	public ATSystemPairMsg(byte[] bytes) {
		if (bytes == null || bytes.length <= 0)
			return;
		// Only the first byte is examined, and the state is true when it is exactly 1.
		this.state = ByteUtils.toUnsigned(bytes[0]) == 1;
	}


	@Override
	public byte[] encodeCmdBytes() {
		return null;
	}

	@Override
	public int getCmd() {
		return 0;
	}

	@Override
	public int countOfItem() {
		return 0;
	}
}
