/*
 * Wraps one device message as an app-pushed file and hands it to the Bluetooth manager as a file
 * sync setting for the owner's device MAC. run builds an ATExpandMessage, takes its bytes, names
 * the file after the message id, and fills an ATFileSummary with name, category and data. When
 * saveFile is set, it also writes a local copy under the log path. The listener is told of failure
 * directly only for an empty payload; otherwise it is passed on to pushSyncSetting.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.LSBluetoothManager;
import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCategory;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCmd;
import com.calrovia.plugin.ble.data.tracker.file.ATFileSummary;
import com.calrovia.plugin.ble.data.tracker.file.ATFileSyncSetting;
import com.calrovia.plugin.ble.data.tracker.msg.ATExpandMessage;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.utils.FileUtils;

class FilePushTask implements Runnable {

    final DeviceSyncState owner;
    final LSDeviceMessage message;
    final OnSettingListener listener;
    final ATFileCategory category;
    final boolean saveFile;

    FilePushTask(DeviceSyncState owner, LSDeviceMessage message, OnSettingListener listener, ATFileCategory category, boolean saveFile) {
        this.owner = owner;
        this.message = message;
        this.listener = listener;
        this.category = category;
        this.saveFile = saveFile;
    }

    @Override
    public void run() {
        ATExpandMessage msg = new ATExpandMessage(message);
        byte[] bytes = msg.getMsgBytes();
        // A null or empty payload fails with ParameterError before anything is saved or sent.
        if (bytes == null || bytes.length == 0) {
            listener.onFailure(LSErrorCode.ParameterError.getCode());
            return;
        }
        // The id is zero-padded to at least four digits: id 7 gives "0007.bin", and 12345 keeps
        // all five digits as "12345.bin".
        String fileName = String.format("%04d.bin", msg.getMsgId());
        ATFileSummary summary = new ATFileSummary(ATFileCmd.AppPushFile);
        summary.setFileName(fileName);
        summary.setType(category);
        summary.setFileData(bytes);
        // The local copy is written before the push is issued, so it exists even if the push later
        // fails.
        if (saveFile) FileUtils.appendBytes(bytes, FileUtils.resolveLogPath(LogManager.getInstance().getContext(), LogManager.getInstance().getLogPath(), fileName));
        ATFileSyncSetting setting = new ATFileSyncSetting();
        setting.setFileData(summary);
        LSBluetoothManager.getInstance().pushSyncSetting(owner.deviceMac, setting, listener);
    }
}
