package com.calrovia.plugin.ble.device.logic.push;

import android.os.Handler;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.OnSyncingListener;
import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.tracker.ATUploadDoneNotify;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCategory;
import com.calrovia.plugin.ble.device.logic.PushManager;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-device serial queue of settings: one setting is in flight at a time (currentCmd, with its
 * timeout), the rest wait in pendingCmds. A data sync request holds the sync lock until the
 * device reports the upload done; settings wait while it is held.
 */
public class DeviceSyncState extends BaseLinkManager {

    /**
     * Milliseconds a setting may wait for its result before SettingTimeoutTask fails it.
     */
    static final long SETTING_TIMEOUT = 30 * 1000;

    final String deviceMac;
    private final Handler workerHandler;
    final List<PushSettingCmd> pendingCmds = new CopyOnWriteArrayList<PushSettingCmd>();
    /**
     * The setting in flight and its listener; the listener is cleared once its result arrives.
     */
    PushSettingCmd currentCmd;
    OnSettingListener listener;
    PushSettingCmd currentSetting;
    /**
     * The data sync request waiting for the upload-done notice.
     */
    PushSettingCmd pendingSetting;
    boolean syncLogged;
    int retryCount;
    final int maxRetry = 3;

    private boolean syncLock;
    private DeviceContext syncRequest;
    /**
     * One instance for the life of the state, so removeCallbacks cancels exactly the timeout that
     * processNext posted.
     */
    private final Runnable timeoutTask = new SettingTimeoutTask(this);
    private final OnSyncingListener stateListener = new SyncEventListener(this);

    public DeviceSyncState(String mac, Handler workerHandler) {
        this.deviceMac = mac;
        this.workerHandler = workerHandler;
    }

    public OnSyncingListener getStateListener() {
        return stateListener;
    }

    public boolean isDataSyncing() {
        return syncLock;
    }

    /**
     * Queues a setting; it is sent once the settings before it are answered and no data sync
     * holds the lock.
     */
    public void pushSetting(GattConnectionWorker worker, IDeviceSetting setting, OnSettingListener settingListener) {
        PushSettingCmd cmd = new PushSettingCmd();
        cmd.setGattClient(worker);
        cmd.setDeviceMac(deviceMac);
        // A MAC already set on the setting is kept.
        if (setting.getDeviceMac() == null) {
            // the result key of the setting is built from its mac
            setting.setDeviceMac(deviceMac);
        }
        cmd.setSetting(setting);
        cmd.setListener(settingListener);
        // Appended to the tail and sent at once only when nothing is in flight.
        pendingCmds.add(cmd);
        printLogMessage(getGeneralLogInfo(deviceMac, "add setting cmd=" + cmd.getCmdHex() + "; count=" + pendingCmds.size(), LogType.Push_Message, null, false));
        checkNextSetting();
    }

    /**
     * Sends a message to the device as a file of that category (FilePushTask, on the worker
     * thread); saveFile keeps a copy under the log path.
     */
    public void pushMessage(LSDeviceMessage message, ATFileCategory category, boolean saveFile, OnSettingListener settingListener) {
        // Not added to pendingCmds; the task is posted directly to the worker thread.
        workerHandler.post(new FilePushTask(this, message, settingListener, category, saveFile));
    }

    void removeCmd(PushSettingCmd cmd) {
        if (cmd == null) {
            return;
        }
        // The in-flight fields are not touched here; clearPending handles the setting in flight.
        pendingCmds.remove(cmd);
        if (cmd.getSetting() != null) {
            // a late result of a removed setting finds no listener
            PushManager.getInstance().removeListener(cmd.getSetting().getMsgKey());
        }
    }

    /**
     * Sends the first queued setting, unless the sync lock is held or the queue is empty.
     */
    void processNext() {
        // In-flight tracking is dropped first. The head stays in pendingCmds until clearPending,
        // so a second call before its result sends the same setting again.
        workerHandler.removeCallbacks(timeoutTask);
        currentCmd = null;
        currentSetting = null;
        listener = null;
        // While a data sync holds the lock, nothing is in flight. releaseSyncLock starts the queue
        // again.
        if (syncLock || pendingCmds.isEmpty()) {
            return;
        }
        PushSettingCmd cmd = pendingCmds.get(0);
        currentCmd = cmd;
        currentSetting = cmd;
        listener = cmd.getListener();
        DeviceContext context = new DeviceContext(OperationType.Write);
        context.setDeviceMac(deviceMac);
        context.setSyncSetting(cmd.getSetting());
        context.setMsgKey(cmd.getSetting().getMsgKey());
        context.setCmd(cmd.getSetting().getCmd());
        context.setData(cmd.getSetting().encodeCmdBytes());
        // Armed before sending; clearPending or the next processNext removes it.
        workerHandler.postDelayed(timeoutTask, SETTING_TIMEOUT);
        PushManager.getInstance().sendPush(cmd.getGattClient(), deviceMac, context, new ForwardingSettingListener(this, cmd.getListener()));
    }

    /**
     * The setting (in flight or waiting for the upload done) is finished.
     */
    void clearPending(PushSettingCmd cmd) {
        if (cmd == null) {
            return;
        }
        // Compared by identity, so only the setting in flight leaves the queue here.
        if (cmd == currentSetting) {
            workerHandler.removeCallbacks(timeoutTask);
            pendingCmds.remove(cmd);
            currentSetting = null;
            currentCmd = null;
            listener = null;
        }
        // Dropping syncRequest also stops notifyRetry from sending the request again.
        if (cmd == pendingSetting) {
            pendingSetting = null;
            syncRequest = null;
        }
    }

    void checkNextSetting() {
        // Never sends while another setting is in flight.
        if (currentCmd == null) {
            processNext();
        }
    }

    OnSettingListener findPendingListener(PushSettingCmd pending, ATUploadDoneNotify info) {
        if (pending == null) {
            printLogMessage(getGeneralLogInfo(deviceMac, "no pending sync request for " + info, LogType.Warning_Message, null, true));
            return null;
        }
        return pending.getListener();
    }

    void releaseSyncLock() {
        syncLock = false;
        retryCount = 0;
        checkNextSetting();
    }

    /**
     * count 0 resets the retries; below max the sync request is sent again; at max the request
     * fails and the lock is released.
     */
    void notifyRetry(int count, int max) {
        if (count == 0) {
            retryCount = 0;
            return;
        }
        PushSettingCmd pending = pendingSetting;
        printLogMessage(getGeneralLogInfo(deviceMac, "#Sync.Retry=" + count + "/" + max, LogType.Warning_Message, null, true));
        // A resend needs both the saved request and its setting; without them, the first retry
        // already fails. For example, with max 3, counts 1 and 2 resend and count 3 fails.
        if (count < max && syncRequest != null && pending != null) {
            PushManager.getInstance().sendPush(pending.getGattClient(), deviceMac, syncRequest, new UploadRetryListener(this));
            return;
        }
        if (pending != null && pending.getListener() != null) {
            pending.getListener().onFailure(LSErrorCode.Unknown.getCode());
        }
        clearPending(pending);
        // The failed request is dropped first, then the lock is released, which sends the next
        // queued setting.
        releaseSyncLock();
    }

    /**
     * The link is gone: every queued or waiting setting fails and the state is reset.
     */
    void onDisconnected(String mac) {
        // The setting in flight is still in pendingCmds, so it is failed here along with the rest.
        for (PushSettingCmd cmd : pendingCmds) {
            if (cmd.getListener() != null) {
                cmd.getListener().onFailure(LSErrorCode.DeviceNotConnected.getCode());
            }
        }
        if (pendingSetting != null && pendingSetting.getListener() != null) {
            pendingSetting.getListener().onFailure(LSErrorCode.DeviceNotConnected.getCode());
        }
        clear(mac);
    }

    /**
     * Drops the queue, the sync lock and the retry count (done when the device connects again).
     */
    public void clear(String mac) {
        printLogMessage(getGeneralLogInfo(mac, "clear sync state,count=" + pendingCmds.size(), LogType.Warning_Message, null, false));
        workerHandler.removeCallbacks(timeoutTask);
        // The copy-on-write list iterates a snapshot, so removing while looping is allowed. Each
        // removal also drops the PushManager listener of its key.
        for (PushSettingCmd cmd : pendingCmds) {
            removeCmd(cmd);
        }
        currentCmd = null;
        currentSetting = null;
        pendingSetting = null;
        listener = null;
        syncRequest = null;
        syncLock = false;
        syncLogged = false;
        retryCount = 0;
    }
}
