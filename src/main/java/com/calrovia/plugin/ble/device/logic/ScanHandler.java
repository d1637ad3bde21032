/*
 * Runs on the Looper it is given and forwards every message it receives, unfiltered, to the
 * controller's handleScanMessage, so all scan message handling lives in LSScanController.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the messages of the scan thread to LSScanController.
 */
class ScanHandler extends Handler {

    final LSScanController controller;

    ScanHandler(LSScanController controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        controller.handleScanMessage(msg);
    }
}
