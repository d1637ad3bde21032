/*
 * Maps the numeric codes read by BPMTestSummary to named types; getConfigType scans every value
 * and returns Bind for any code that matches none.
 */
package com.calrovia.plugin.ble.data.bpm;

public enum BPMTestType {
	GetRowData(1),
	Bind(10), Unbind(11),
	BindState(128),
	PhoneMac(0xff),
	Login(0xa5);

	private int type;

	public int getType() {
		return type;
	}

	BPMTestType(int type) {
		this.type = type;
	}

	public static BPMTestType getConfigType(int type) {
		for (BPMTestType item : BPMTestType.values()) {
			if (item.getType() == type) {
				return item;
			}
		}
		return BPMTestType.Bind;
	}
}
