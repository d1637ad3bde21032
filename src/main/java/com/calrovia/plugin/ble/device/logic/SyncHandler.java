/*
 * Passes every message delivered on the given looper to LSSyncController.postHandlerMessage, so
 * the controller handles it on that looper's thread.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 将收到的消息转交给LSSyncController处理
 */
public class SyncHandler extends Handler {

    final LSSyncController controller;

    public SyncHandler(LSSyncController controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        controller.postHandlerMessage(msg);
    }
}
