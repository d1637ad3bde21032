/*
 * Reacts to sync events from the device link on behalf of a DeviceSyncState. Any connection state
 * other than ConnectSuccess is reported as a disconnect. An upload-done or config-item
 * notification ends the owner's pending setting and releases its sync lock. Upload-done is also
 * delivered to the pending setting's listener, and for All or MeasureData uploads it logs the sync
 * end.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.OnSyncingListener;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.tracker.ATConfigItemData;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATUploadDoneNotify;
import com.calrovia.plugin.ble.data.tracker.setting.ATDataQueryCmd;
import com.calrovia.plugin.ble.link.event.LogType;

/**
 * @ClassName SyncEventListener
 * 同步事件监听绑定
 */
class SyncEventListener extends OnSyncingListener {
    final DeviceSyncState owner;

    SyncEventListener(DeviceSyncState owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(String macAddress, LSConnectState state) {
        if (LSConnectState.ConnectSuccess != state) {
            owner.onDisconnected(macAddress);
        }
    }

    @Override
    public void onActivityTrackerDataUpdate(String macAddress, int eventCode, ATDeviceData data) {
        if (data != null) {
            if (data instanceof ATUploadDoneNotify) {
                ATUploadDoneNotify info = (ATUploadDoneNotify) data;
                // When no listener is found (null), the data is not delivered, but the pending
                // entry is still cleared and the lock released.
                OnSettingListener listener = owner.findPendingListener(owner.pendingSetting, info);
                if (null != listener) {
                    listener.onDataUpdate(data);
                }
                //结果应答完成后才能开启下一轮
                owner.clearPending(owner.pendingSetting);
                owner.releaseSyncLock();

                if (info.getDataType() == ATDataQueryCmd.All || info.getDataType() == ATDataQueryCmd.MeasureData) {
                    // Logs the syncLogged flag as it stood, for example "#Sync.End=true; Mac=...",
                    // then resets the flag to false for the next round.
                    String strMessage = "#Sync.End=" + owner.syncLogged + "; Mac=" + macAddress;
                    owner.printLogMessage(owner.getGeneralLogInfo(macAddress, strMessage, LogType.Warning_Message, null, true));
                    owner.syncLogged = false;
                }
            } else if (data instanceof ATConfigItemData) {
                // Config replies end the setting without notifying any listener.
                owner.clearPending(owner.pendingSetting);
                owner.releaseSyncLock();
            }
        }
    }
}
