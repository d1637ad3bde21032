/*
 * Serializable holder for a print-enable flag and a version string; only the flag has a getter,
 * and both appear in toString.
 */
package com.calrovia.plugin.ble.link;

import java.io.Serializable;

public class BluetoothKey implements Serializable {

	private boolean enablePrintln;
	private String sdkVersion;
	
	public boolean isEnablePrintln() {
		return enablePrintln;
	}

	@Override
	public String toString() {
		return "IBluetoothKey [enablePrintln=" + enablePrintln + ", sdkVersion=" + sdkVersion + "]";
	}

	
	
	
}
