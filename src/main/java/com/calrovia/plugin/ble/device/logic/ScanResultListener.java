/*
 * Turns scan callbacks into messages on controller.mSyncHandler. Each usable result is posted with
 * arg1 = 1 and a device object, and the end of a scan is posted with arg1 = 3 and no payload.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Message;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDeviceType;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.other.BleScanResults;
import com.calrovia.plugin.ble.link.BleScanCallback;

class ScanResultListener extends BleScanCallback {

    final LSSyncController controller;

    ScanResultListener(LSSyncController controller) {
        this.controller = controller;
    }

    @Override
    public void onScanResults(BleScanResults scanResults) {
        // Raw results without an address are ignored, and the rest are always labelled as A5
        // ActivityTracker devices.
        if (scanResults != null && !TextUtils.isEmpty(scanResults.getAddress())) {
            LSDeviceInfo dev = new LSDeviceInfo();
            dev.setProtocolType(LSProtocolType.A5.toString());
            dev.setDeviceType(LSDeviceType.ActivityTracker.toString());
            dev.setMacAddress(scanResults.getAddress());
            // The broadcast ID is the mac with its colons removed and then upper-cased, e.g.
            // aa:bb:cc:11:22:33 becomes AABBCC112233.
            dev.setBroadcastID(scanResults.getAddress().replace(":", "").toUpperCase());
            Message msg = controller.mSyncHandler.obtainMessage();
            msg.arg1 = 1;
            msg.obj = dev;
            controller.mSyncHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDeviceFound(String mac, LSDeviceInfo dev) {
        // Already-built device info is forwarded unchanged; the mac is only checked for null and
        // is not put into the message.
        if (dev != null && mac != null) {
            Message msg = controller.mSyncHandler.obtainMessage();
            msg.arg1 = 1;
            msg.obj = dev;
            controller.mSyncHandler.sendMessage(msg);
        }
    }

    @Override
    public void onScanFinished() {
        Message msg = controller.mSyncHandler.obtainMessage();
        msg.arg1 = 3;
        controller.mSyncHandler.sendMessage(msg);
    }
}
