package com.calrovia.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSManagerStatus;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCategory;
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATReadSetting;
import com.calrovia.plugin.ble.device.logic.DeviceHandlers;
import com.calrovia.plugin.ble.device.logic.GattClientManager;
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.logic.LSSyncController;
import com.calrovia.plugin.ble.device.logic.PairingManager;
import com.calrovia.plugin.ble.device.logic.PushManager;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.BluetoothStateRegistry;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.io.File;
import java.util.List;

/**
 * The library's entry point: starts the controllers once and hands each job on to the one that
 * does it. Results come back through the listener classes of this package.
 */
public class LSBluetoothManager {

    /**
     * The command of a firmware upgrade push, and of its cancel.
     */
    static final int CMD_UPGRADE = 0xFFFF;
    static final int CMD_CANCEL_UPGRADE = 0xFFFE;
    /**
     * The command of a watch-face push; its request to the device is this command byte alone.
     */
    static final int CMD_PUSH_WATCH_FACE = 0xF9;

    /**
     * Created on first use inside the synchronized getInstance and never reset.
     */
    private static LSBluetoothManager instance;

    private Context context;
    /**
     * Volatile so a status written on one thread is seen by getManagerStatus on another.
     */
    private volatile LSManagerStatus managerStatus = LSManagerStatus.Free;

    private LSBluetoothManager() {
    }

    public static synchronized LSBluetoothManager getInstance() {
        if (instance == null) {
            instance = new LSBluetoothManager();
        }
        return instance;
    }

    /**
     * Starts the connection, push and log managers, the scan and sync controllers, listens to the
     * Bluetooth state and registers the device workers; only the first call does anything.
     */
    public synchronized boolean initManager(Context context) {
        // A null context does not mark the manager as started, so a later call with a real context
        // can still start it.
        if (context == null) {
            return false;
        }
        // The stored context is the started flag: later calls return true without starting
        // anything again, even with another context.
        if (this.context != null) {
            return true;
        }
        // The application context is kept so a passed-in Activity is not held for the manager's
        // lifetime. A context whose getApplicationContext is null is kept as it is.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        GattClientManager.getInstance().init(this.context);
        PushManager.getInstance().init(this.context);
        LogManager.getInstance().init(this.context, false);
        // Called only to create the controller singletons during init.
        LSScanController.getInstance();
        LSSyncController.getInstance();
        // The state listener is registered before the broadcast receiver, so the first state
        // change already has a listener.
        BluetoothStateRegistry.register(new BluetoothStatusListener(this));
        BluetoothStateRegistry.registerReceiver(this.context);
        DeviceHandlers.register();
        managerStatus = LSManagerStatus.Free;
        return true;
    }

    public LSManagerStatus getManagerStatus() {
        return managerStatus;
    }

    /**
     * Bluetooth off: scanning stops and every connection but the pairing ones is dropped.
     * Bluetooth on: a running data sync scans again.
     */
    void analyseBluetoothStatus(int status) {
        // TURNING_OFF is handled as well, so scans stop and links drop before the adapter is fully
        // off.
        if (status == BluetoothAdapter.STATE_OFF || status == BluetoothAdapter.STATE_TURNING_OFF) {
            LSScanController.getInstance().stopSearch();
            LSScanController.getInstance().stopSyncScan();
            GattClientManager.getInstance().disconnectAllExceptPairing();
            // A running sync keeps the Syncing status through the off state so it can resume on
            // STATE_ON.
            if (!LSSyncController.getInstance().isSyncing()) {
                managerStatus = LSManagerStatus.Free;
            }
        } else if (status == BluetoothAdapter.STATE_ON) {
            // managerStatus is not touched here: a running sync kept Syncing while Bluetooth was
            // off.
            LSSyncController.getInstance().restartDataSync(true);
        }
    }

    // ------------------------------------------------------------
    // search and pair
    // ------------------------------------------------------------

    /**
     * Reports the devices the system holds, then the advertising devices, until stopSearch; false
     * when the manager is not started or Bluetooth is off.
     */
    public boolean searchDevice(OnSearchingListener listener) {
        // The status becomes Scanning only when all three checks pass.
        if (context == null || listener == null || !BluetoothController.getInstance().isEnabled()) {
            return false;
        }
        managerStatus = LSManagerStatus.Scanning;
        LSScanController.getInstance().startSearch(listener);
        return true;
    }

    public void stopSearch() {
        LSScanController.getInstance().stopSearch();
        // A search started during a sync replaced Syncing with Scanning. This restores Syncing
        // when the sync still runs, and Free otherwise.
        managerStatus = LSSyncController.getInstance().isSyncing() ? LSManagerStatus.Syncing : LSManagerStatus.Free;
    }

    public boolean pairDevice(LSDeviceInfo device, OnPairingListener listener) {
        // Only the started check is made here. The device and listener go on to PairingManager
        // unchecked.
        if (context == null) {
            return false;
        }
        return PairingManager.getInstance().startPairing(device, listener);
    }

    /**
     * Hands the user's answer (random code, user number, confirm) to the device being paired; 0
     * when it is queued.
     */
    public int pushPairSetting(String mac, LSDevicePairSetting setting) {
        return PairingManager.getInstance().sendPairSetting(mac, setting);
    }

    public void cancelPairing(String mac) {
        PairingManager.getInstance().cancelPairing(mac);
    }

    // ------------------------------------------------------------
    // data sync
    // ------------------------------------------------------------

    public void setMeasureDevices(List<LSDeviceInfo> devices) {
        LSSyncController.getInstance().setMeasureDevices(devices);
    }

    public boolean addMeasureDevice(LSDeviceInfo device) {
        return LSSyncController.getInstance().addMeasureDevice(device);
    }

    public boolean deleteMeasureDevice(String broadcastId) {
        return LSSyncController.getInstance().deleteMeasureDevice(broadcastId);
    }

    /**
     * Connects each measured device when a scan sees it and hands its data to the listener.
     */
    public boolean startDeviceSync(OnSyncingListener listener) {
        // The status becomes Syncing only when the sync controller accepts the listener.
        if (context == null || !LSSyncController.getInstance().startDeviceSync(listener)) {
            return false;
        }
        managerStatus = LSManagerStatus.Syncing;
        return true;
    }

    public void stopDeviceSync() {
        LSSyncController.getInstance().stopDeviceSync();
        managerStatus = LSManagerStatus.Free;
    }

    public LSConnectState checkDeviceConnectState(String mac) {
        return GattClientManager.getInstance().getConnectState(mac);
    }

    // ------------------------------------------------------------
    // settings, reads and files
    // ------------------------------------------------------------

    /**
     * Writes a setting to a connected device; the device's answer reaches the listener.
     */
    public void pushSyncSetting(String mac, IDeviceSetting setting, OnSettingListener listener) {
        // A null listener is replaced by a default one, so push can report failures without null
        // checks.
        push(mac, setting, OperationType.Write, listener != null ? listener : new DefaultSettingListener(this));
    }

    private void push(String mac, IDeviceSetting setting, OperationType type, OnSettingListener listener) {
        GattConnectionWorker worker = GattClientManager.getInstance().getClient(mac);
        // A null setting gives ParameterError even when the device is also not connected.
        if (worker == null || setting == null) {
            listener.onFailure((setting == null ? LSErrorCode.ParameterError : LSErrorCode.DeviceNotConnected).getCode());
            return;
        }
        // The MAC must be set before getMsgKey below, whose default key is built from it. A MAC
        // already on the setting is kept as it is.
        if (setting.getDeviceMac() == null) {
            setting.setDeviceMac(mac);
        }
        // a connected device's settings go one at a time through its sync state, which times them out
        DeviceSyncState syncState = GattClientRegistry.getInstance().find(mac);
        // Reads never take this path: they go straight to PushManager even for a device that has a
        // sync state.
        if (syncState != null && type == OperationType.Write) {
            syncState.pushSetting(worker, setting, listener);
            return;
        }
        DeviceContext deviceContext = new DeviceContext(type);
        deviceContext.setDeviceMac(mac);
        deviceContext.setSyncSetting(setting);
        deviceContext.setMsgKey(setting.getMsgKey());
        deviceContext.setCmd(setting.getCmd());
        // The command bytes are encoded once, here, when the push is handed on.
        deviceContext.setData(setting.encodeCmdBytes());
        PushManager.getInstance().sendPush(worker, mac, deviceContext, listener);
    }

    /**
     * Reads the battery of a connected device; a failed read reports the default info.
     */
    public void readDeviceBattery(String mac, OnReadingListener listener) {
        // With no listener there is nobody to report to, so nothing is read.
        if (listener == null) {
            return;
        }
        ATReadSetting setting = new ATReadSetting();
        // The characteristic to read is named by its formatted UUID.
        setting.setReadName(UuidUtils.formatUuid(BatteryUuids.BATTERY_LEVEL));
        push(mac, setting, OperationType.Read, new BatteryReadingSettingListener(this, listener, mac));
    }

    /**
     * Reads a tracker's watch-face / screen image info; a failed read, and a tracker without the
     * image characteristic, report the default (empty) info.
     */
    public void readDeviceImageInfo(String mac, OnReadingListener listener) {
        // With no listener nothing is read.
        if (listener == null) {
            return;
        }
        ATReadSetting setting = new ATReadSetting();
        setting.setReadName(UuidUtils.formatUuid(com.calrovia.plugin.ble.device.proto.GattUuids.CHARACTERISTIC_UUID_ANCS_IMAGE_READ));
        push(mac, setting, OperationType.Read, new ImageReadingSettingListener(listener, mac));
    }

    /**
     * Sends a firmware file to the device; progress and the final state reach the listener. A
     * missing or empty file, and a device that is not connected, are refused at once.
     */
    public void upgradeDeviceFirmware(String mac, File file, OnUpgradingListener listener) {
        // Refusals below go to the same listener as the transfer, as an UpgradeFailure state
        // carrying an error code.
        OnSettingListener settingListener = new UpgradingSettingListener(this, listener);
        GattConnectionWorker worker = GattClientManager.getInstance().getClient(mac);
        // The file is checked before the connection, so a bad file reports FileNotFound even for a
        // device that is not connected.
        if (!OtaFileManager.getInstance().checkFile(mac, file, null)) {
            settingListener.onStateChanged(mac, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileNotFound.getCode());
            return;
        }
        // A worker that exists but is not in ConnectSuccess counts as not connected.
        if (worker == null || worker.getConnectState() != ConnectState.ConnectSuccess) {
            settingListener.onStateChanged(mac, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.DeviceNotConnected.getCode());
            return;
        }
        DeviceContext deviceContext = new DeviceContext(OperationType.Write);
        deviceContext.setDeviceMac(mac);
        deviceContext.setCmd(CMD_UPGRADE);
        deviceContext.setFile(file);
        deviceContext.setSyncSetting(new ATFileSetting(file));
        deviceContext.setMsgKey(UuidUtils.buildMsgKey(CMD_UPGRADE, mac));
        PushManager.getInstance().sendPush(worker, mac, deviceContext, settingListener);
    }

    public void cancelDeviceUpgrading(String mac) {
        // No connection check is made. The cancel is handed on even when getClient returns null,
        // and its result never reaches the caller.
        DeviceContext deviceContext = new DeviceContext(OperationType.CancelFileUpdating);
        deviceContext.setDeviceMac(mac);
        deviceContext.setCmd(CMD_CANCEL_UPGRADE);
        // A file setting with no file, since a cancel carries none.
        deviceContext.setSyncSetting(new ATFileSetting());
        deviceContext.setMsgKey(UuidUtils.buildMsgKey(CMD_CANCEL_UPGRADE, mac));
        PushManager.getInstance().sendPush(GattClientManager.getInstance().getClient(mac), mac, deviceContext, new NoopSettingListener(this));
    }

    /**
     * Sends a watch face (a file from WatchFaceUtils.packingWatchFace) to a connected tracker:
     * progress and the device's watch-face states reach the listener.
     */
    public void pushWatchFace(String mac, File file, OnSettingListener listener) {
        // Unlike upgradeDeviceFirmware, no file or connection check is made here.
        DeviceContext deviceContext = new DeviceContext(OperationType.Write);
        deviceContext.setDeviceMac(mac);
        deviceContext.setCmd(CMD_PUSH_WATCH_FACE);
        deviceContext.setFile(file);
        deviceContext.setData(new byte[]{(byte) CMD_PUSH_WATCH_FACE});
        deviceContext.setMsgKey(UuidUtils.buildMsgKey(CMD_PUSH_WATCH_FACE, mac));
        PushManager.getInstance().sendPush(GattClientManager.getInstance().getClient(mac), mac, deviceContext, listener);
    }

    /**
     * Sends a message (ATCustomMessage, ATUserMessage) to a connected tracker as a file; the end
     * of the transfer reaches the listener's onStateChanged.
     */
    public void pushDeviceMessage(String mac, LSDeviceMessage message, OnSettingListener listener) {
        DeviceSyncState state = GattClientRegistry.getInstance().find(mac);
        // Only a device with a sync state counts as connected. The listener and message must not
        // be null, because both are used unchecked.
        if (state == null) {
            listener.onFailure(LSErrorCode.DeviceNotConnected.getCode());
            return;
        }
        state.pushMessage(message, ATFileCategory.Message, message.isSaveFile(), listener);
    }

    // ------------------------------------------------------------
    // call and notification reminders, log
    // ------------------------------------------------------------

    /**
     * Incoming calls and notifications are pushed to the connected trackers until unregistered.
     */
    public void registerMessageRemind() {
        PushManager.getInstance().register();
    }

    public void unregisterMessageRemind() {
        PushManager.getInstance().unregister();
    }

    /**
     * Writes the debug log of every device under the app's storage.
     */
    public void enableLog(boolean enable) {
        // The enabled flag and debug mode are always switched together.
        LogManager.getInstance().setEnabled(enable);
        LogManager.getInstance().setDebugMode(enable);
        // init ran with the log off, which skips the log path: resolve it (and clean old logs) now
        LogManager.getInstance().cleanOldLogs(null, null, null);
    }

    public String getLogPath() {
        return LogManager.getInstance().getLogPath();
    }
}
