/*
 * Tracks upload retries on the owner. Each failure or upload-done notification increments the
 * shared retryCount and reports it with maxRetry. A success reports a reset of 0 only when no
 * retry has been counted.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.tracker.ATUploadDoneNotify;

/**
 * 上传结果重试
 */
class UploadRetryListener extends OnSettingListener {

    UploadRetryListener(DeviceSyncState owner) {
        this.owner = owner;
    }

    final DeviceSyncState owner;

    @Override
    public void onSuccess(String macAddress) {
        // For example, after one failure retryCount is 1, so a later success reports nothing here.
        if (owner.retryCount == 0) {
            owner.notifyRetry(0, owner.maxRetry);   //重置状态
        }
    }

    @Override
    public void onFailure(int errorCode) {
        owner.retryCount++;
        owner.notifyRetry(owner.retryCount, owner.maxRetry);
    }

    @Override
    public void onDataUpdate(Object state) {
        if (state != null) {
            if (state instanceof ATUploadDoneNotify) {
                owner.retryCount++;
                owner.notifyRetry(owner.retryCount, owner.maxRetry);
            }
        }
    }
}
