/*
 * Wraps a caller's setting listener so that each result is passed on first and the owner's setting
 * queue then moves on. Success, failure, data and state callbacks each clear the pending entry for
 * the owner's current setting and call checkNextSetting. Progress updates are only forwarded. A
 * null inner listener is allowed and only skips forwarding.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.OnSettingListener;

/**
 * @ClassName ForwardingSettingListener
 * 设置回调包装类-用于结果回调、指令队列切换
 */
class ForwardingSettingListener extends OnSettingListener {
    final OnSettingListener listener;
    final DeviceSyncState owner;

    ForwardingSettingListener(DeviceSyncState owner, OnSettingListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String message) {
        super.onSuccess(message);
        if (listener != null) {
            listener.onSuccess(message);
        }
        // The setting is cleared after the caller is notified, so the caller's handler runs while
        // the setting is still marked pending.
        owner.clearPending(owner.currentSetting);
        owner.checkNextSetting();
    }

    @Override
    public void onFailure(int errorCode) {
        super.onFailure(errorCode);
        if (listener != null) {
            listener.onFailure(errorCode);
        }
        owner.clearPending(owner.currentSetting);
        owner.checkNextSetting();
    }

    @Override
    public void onDataUpdate(Object data) {
        super.onDataUpdate(data);
        if (listener != null) {
            listener.onDataUpdate(data);
        }
        owner.clearPending(owner.currentSetting);
        owner.checkNextSetting();
    }

    @Override
    public void onProgressUpdate(String mac, int progress) {
        if (listener != null) {
            listener.onProgressUpdate(mac, progress);
        }
    }

    /**
     * A file push (ATFileSyncSetting) ends with its state.
     */
    @Override
    public void onStateChanged(String mac, int state, int errorCode) {
        if (listener != null) {
            listener.onStateChanged(mac, state, errorCode);
        }
        // The state callback finishes the setting just like success, failure and data do.
        owner.clearPending(owner.currentSetting);
        owner.checkNextSetting();
    }
}
