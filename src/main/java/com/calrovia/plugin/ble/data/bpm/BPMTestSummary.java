/*
 * Decodes a device response into a command type, a response code and, for some types, a six-byte
 * key or phone address, and compares a caller's key with the decoded one. The constructor does all
 * the parsing: it reads big-endian and branches on the type returned by BPMTestType.getConfigType.
 * Any exception is printed and swallowed, so fields read before it keep their values and the rest
 * stay at their defaults.
 */
package com.calrovia.plugin.ble.data.bpm;

import android.text.TextUtils;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BPMTestSummary extends IDeviceData {
	private BPMTestType configType;
	private int respCode;
	private String bindKey;
	private boolean bindState;
	private String phoneMac;

	public String getPhoneMac() {
		return phoneMac;
	}

	public void setPhoneMac(String phoneMac) {
		this.phoneMac = phoneMac;
	}

	public int getRespCode() {
		return respCode;
	}

	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}

	public boolean isBindState() {
		return bindState;
	}

	public void setBindState(boolean bindState) {
		this.bindState = bindState;
	}

	public String getBindKey() {
		return bindKey;
	}

	public void setBindKey(String bindKey) {
		this.bindKey = bindKey;
	}

	public BPMTestType getConfigType() {
		return configType;
	}

	public void setConfigType(BPMTestType configType) {
		this.configType = configType;
	}

	@Override
	public String toString() {
		return "BPMConfigSummary{" +
				", configType=" + configType +
				", respCode=" + respCode +
				", bindKey='" + bindKey + '\'' +
				", bindState=" + bindState +
				'}';
	}

	/**
	 * Bytes 0 and 1 are the type and the response code. For BindState, Login and PhoneMac, byte 2
	 * minus 3 is the payload length, and six payload bytes follow. Example: 0x80, 0x00, 9 and six
	 * key bytes decode as BindState, with those bytes as bindKey.
	 */
	public BPMTestSummary(byte[] srcData) {
		this.srcData = srcData;
		try {
			if (this.srcData != null && this.srcData.length > 0) {
				ByteBuffer byteBuffer = ByteBuffer.wrap(srcData);
				byteBuffer.order(ByteOrder.BIG_ENDIAN);
				configType = BPMTestType.getConfigType(toUnsignedInt(byteBuffer.get()));
				respCode = toUnsignedInt(byteBuffer.get());
				if (configType == BPMTestType.BindState || configType == BPMTestType.Login) {
					int len = toUnsignedInt(byteBuffer.get()) - 3;
					if (len + byteBuffer.position() <= srcData.length) {
						byte[] keys = new byte[6];
						byteBuffer.get(keys, 0, keys.length);
						bindKey = ByteUtils.toHexString(keys);
						bindState = true;
						// Six zero bytes leave bindState false.
						if (bindKey.equalsIgnoreCase("000000000000")) {
							bindState = false;
						}
					}
				} else if (configType == BPMTestType.PhoneMac) {
					int len = toUnsignedInt(byteBuffer.get()) - 3;
					if (len + byteBuffer.position() <= srcData.length) {
						byte[] keys = new byte[6];
						byteBuffer.get(keys, 0, keys.length);
						phoneMac = ByteUtils.toHexString(keys);
						bindState = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when both keys are non-empty and equal, ignoring case.
	 */
	public boolean checkBindKey(String key) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(bindKey)) {
			if (key.equalsIgnoreCase(bindKey)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
