/*
 * Base class for scan events; every hook has an empty body, so a subclass overrides only the
 * events it needs.
 */
package com.calrovia.plugin.ble.link;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.other.BleScanResults;

public abstract class BleScanCallback {

    public void onScanResults(BleScanResults results) {

    }

    public void onDeviceFound(String msg, LSDeviceInfo deviceInfo) {

    }

    public void onScanFinished() {

    }

}
