package com.calrovia.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.plugin.ble.OnSyncingListener;
import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.other.HandlerMessage;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Keeps the measured devices, scans for them while syncing and opens a sync connection to each
 * one that shows up. Connection events and device data come back through GattStateListener to
 * the sync handler (arg1 1 scan hit, 2 tracker data, 3 scan window ended, 5 connect state,
 * 7 device info, 8 other device data) and go on to the OnSyncingListener.
 */
public class LSSyncController extends BaseLinkManager {

    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static LSSyncController instance;

    Handler mSyncHandler;

    /**
     * Measured devices, keyed by the upper-case broadcast ID (the key GattClientManager uses).
     */
    private final Map<String, LSDeviceInfo> deviceMap = new ConcurrentSkipListMap<String, LSDeviceInfo>();
    /**
     * Clients whose device went into upgrade mode, keyed by their MAC, waiting for the device to
     * come back under its DFU address.
     */
    private final Map<String, GattConnectionWorker> otaClients = new ConcurrentSkipListMap<String, GattConnectionWorker>();
    private final ScanResultListener scanListener = new ScanResultListener(this);
    private OnSyncingListener syncingListener;
    private boolean isSyncing;

    private LSSyncController() {
        // GattClientManager.init must have run first; all sync events run on its thread.
        this.mSyncHandler = new SyncHandler(this, GattClientManager.getInstance().getSyncThread().getLooper());
    }

    public static synchronized LSSyncController getInstance() {
        if (instance == null) {
            instance = new LSSyncController();
        }
        return instance;
    }

    public Map<String, LSDeviceInfo> getDeviceMap() {
        return deviceMap;
    }

    /**
     * Replaces the whole set, and a null list leaves it empty. Unlike deleteMeasureDevice, this
     * does not remove the clients of devices dropped here.
     */
    public void setMeasureDevices(List<LSDeviceInfo> devices) {
        deviceMap.clear();
        if (devices != null) {
            for (LSDeviceInfo device : devices) {
                addMeasureDevice(device);
            }
        }
    }

    public boolean addMeasureDevice(LSDeviceInfo device) {
        // A device without a broadcast ID cannot be keyed, so it is refused. A second device with
        // the same ID, in any case, replaces the first.
        if (device == null || TextUtils.isEmpty(device.getBroadcastID())) {
            return false;
        }
        deviceMap.put(device.getBroadcastID().toUpperCase(), device);
        printLogMessage(getGeneralLogInfo(device.getMacAddress(), "add measure device=" + device.getBroadcastID(), LogType.Add_Device, null, true));
        return true;
    }

    public boolean deleteMeasureDevice(String broadcastId) {
        if (TextUtils.isEmpty(broadcastId)) {
            return false;
        }
        // The key is stored without colons and in upper case, so an ID given with colons or in
        // lower case still finds its entry.
        LSDeviceInfo device = deviceMap.remove(broadcastId.replace(":", "").toUpperCase());
        if (device == null) {
            return false;
        }
        printLogMessage(getGeneralLogInfo(device.getMacAddress(), "delete measure device=" + broadcastId, LogType.Delete_Device, null, true));
        // The client is removed under the ID as stored on the device, not under the normalised
        // key.
        GattClientManager.getInstance().removeClient(device.getBroadcastID());
        return true;
    }

    public boolean startDeviceSync(OnSyncingListener listener) {
        // Nothing is synced without a listener or a device. A new call replaces the earlier
        // listener.
        if (listener == null || deviceMap.isEmpty()) {
            return false;
        }
        this.syncingListener = listener;
        this.isSyncing = true;
        printLogMessage(getGeneralLogInfo(null, "start data sync,devices=" + deviceMap.keySet(), LogType.Measure_Devices, null, true));
        LSScanController.getInstance().startSyncScan(scanListener);
        return true;
    }

    public void stopDeviceSync() {
        // The listener stays set, so later connect states still reach it. Clients waiting for DFU
        // are forgotten, and every link except the pairing one is closed.
        this.isSyncing = false;
        LSScanController.getInstance().stopSyncScan();
        otaClients.clear();
        GattClientManager.getInstance().disconnectAllExceptPairing();
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    /**
     * Scanning starts again (at once when immediately is set, else with the next scan window)
     * while syncing.
     */
    public void restartDataSync(boolean immediately) {
        if (!isSyncing) {
            return;
        }
        // Without immediately, a running scan is left alone and only a stopped scan starts.
        if (immediately || !LSScanController.getInstance().isScanning()) {
            LSScanController.getInstance().startSyncScan(scanListener);
        }
    }

    void callbackDeviceConnectState(String mac, LSConnectState state) {
        // Read once, so the null check and the call use the same listener.
        OnSyncingListener listener = this.syncingListener;
        if (listener != null) {
            listener.onStateChanged(mac, state);
        }
    }

    /**
     * Keeps the client of a device that went into upgrade mode, so that its OTA setting and state
     * pass to the client made when the device comes back in DFU mode. A DFU client (tagged with
     * the original MAC) that fails drops that entry.
     */
    void updateOtaSetting(GattConnectionWorker worker) {
        if (worker == null) {
            return;
        }
        // A tagged worker is a DFU client, and its tag is the MAC that the waiting entry is keyed
        // by.
        if (worker.getTag() != null) {
            otaClients.remove(worker.getTag());
            return;
        }
        LSUpgradeState state = worker.getUpgradeState();
        // Only a worker that has a setting and is upgrading or entering upgrade mode waits. Any
        // other state drops its entry.
        if (worker.getDeviceSetting() != null && (state == LSUpgradeState.Upgrading || state == LSUpgradeState.EnterUpgradeMode)) {
            otaClients.put(worker.getMacAddress(), worker);
            printLogMessage(getGeneralLogInfo(worker.getMacAddress(), "#OtaClient.Wait=" + worker.getMacAddress() + "; state=" + state, LogType.Upgrade_Message, null, true));
        } else {
            otaClients.remove(worker.getMacAddress());
        }
    }

    /**
     * The measured device whose MAC or broadcast ID is the given tag.
     */
    LSDeviceInfo findTargetDevice(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        // The MAC is matched as given and the broadcast ID with colons removed, both ignoring
        // case. The first match wins.
        String key = tag.replace(":", "");
        for (LSDeviceInfo device : deviceMap.values()) {
            if (tag.equalsIgnoreCase(device.getMacAddress()) || key.equalsIgnoreCase(device.getBroadcastID())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The key under which GattClientManager holds the client of this MAC.
     */
    String findGattClientKey(String mac) {
        Map<String, GattConnectionWorker> clients = GattClientManager.getInstance().getClientMap();
        // Linear search over the clients; the result is null when no client has this MAC.
        if (mac == null || clients == null) {
            return null;
        }
        for (Map.Entry<String, GattConnectionWorker> entry : clients.entrySet()) {
            if (mac.equalsIgnoreCase(entry.getValue().getMacAddress())) {
                return entry.getKey();
            }
        }
        return null;
    }

    void postHandlerMessage(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.arg1) {
            case 1:
                if (msg.obj instanceof LSDeviceInfo) {
                    connectDevice((LSDeviceInfo) msg.obj);
                }
                break;
            case 2:
                if (msg.obj instanceof HandlerMessage) {
                    HandlerMessage message = (HandlerMessage) msg.obj;
                    ATDeviceData data = (ATDeviceData) message.getData();
                    // Tracker data goes first to the sync state of that MAC, then to the sync
                    // listener.
                    DeviceSyncState state = GattClientRegistry.getInstance().find(message.getMacAddress());
                    if (state != null) {
                        state.getStateListener().onActivityTrackerDataUpdate(message.getMacAddress(), data.getCmd(), data);
                    }
                    if (syncingListener != null) {
                        syncingListener.onActivityTrackerDataUpdate(message.getMacAddress(), data.getCmd(), data);
                    }
                }
                break;
            case 3:
            case 5:
                if (msg.obj instanceof HandlerMessage) {
                    HandlerMessage message = (HandlerMessage) msg.obj;
                    printLogMessage(getGeneralLogInfo(message.getMacAddress(), "connect state=" + message.getConnectState(), LogType.Connect_State_Change, null, false));
                }
                // Every connect-state change or scan-window end rechecks whether scanning can
                // stop, even when the message carries no HandlerMessage.
                checkScanPermission();
                break;
            case 7:
                if (msg.obj instanceof LSDeviceInfo) {
                    LSDeviceInfo device = (LSDeviceInfo) msg.obj;
                    // Device info only refreshes a device that is already measured. An unknown
                    // device is not added, but the listener still hears of it.
                    if (!TextUtils.isEmpty(device.getBroadcastID()) && deviceMap.containsKey(device.getBroadcastID().toUpperCase())) {
                        deviceMap.put(device.getBroadcastID().toUpperCase(), device);
                    }
                    if (syncingListener != null) {
                        syncingListener.onDeviceInfoUpdate(device);
                    }
                }
                break;
            case 8:
                if (msg.obj instanceof HandlerMessage) {
                    HandlerMessage message = (HandlerMessage) msg.obj;
                    if (syncingListener != null) {
                        syncingListener.onDeviceDataUpdate(message.getMacAddress(), (IDeviceData) message.getData());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A scan hit of a measured device without a client gets a sync client. A hit in DFU mode takes
     * over a client waiting in upgrade mode and connects in Upgrade mode under the device's key.
     */
    private void connectDevice(LSDeviceInfo scanDevice) {
        // Scan hits that arrive after stopDeviceSync, or that have no MAC, are dropped.
        if (!isSyncing || TextUtils.isEmpty(scanDevice.getMacAddress())) {
            return;
        }
        LSProtocolType protocol = null;
        try {
            // A null or unknown protocol name makes valueOf throw. The hit then counts as Unknown,
            // which is not DFU.
            protocol = LSProtocolType.valueOf(scanDevice.getProtocolType());
        } catch (Exception e) {
            protocol = LSProtocolType.Unknown;
        }
        boolean dfuMode = protocol == LSProtocolType.CavoDfu || protocol == LSProtocolType.UpgradeOfApollo || protocol == LSProtocolType.Upgrade;
        if (dfuMode && !otaClients.isEmpty()) {
            // The first waiting client in key order is taken. The address of the DFU hit is not
            // compared with it.
            GattConnectionWorker otaClient = otaClients.values().iterator().next();
            LSDeviceInfo target = findTargetDevice(otaClient.getMacAddress());
            // The waiting entry is kept when its device is no longer measured or already has a
            // client.
            if (target == null || GattClientManager.getInstance().hasClient(target.getBroadcastID())) {
                return;
            }
            otaClients.remove(otaClient.getMacAddress());
            // The measured device now carries the DFU address. The old client is handed over so
            // that its setting and state carry on.
            target.setMacAddress(scanDevice.getMacAddress());
            printLogMessage(getGeneralLogInfo(scanDevice.getMacAddress(), "#OtaClient.Connect=" + otaClient.getMacAddress(), LogType.Connect_Device, null, true));
            GattClientManager.getInstance().createClient(target, ConnectionMode.Upgrade, new GattStateListener(this), otaClient);
            return;
        }
        LSDeviceInfo target = findTargetDevice(scanDevice.getMacAddress());
        if (target == null || GattClientManager.getInstance().hasClient(target.getBroadcastID())) {
            return;
        }
        // A MAC that is already known is kept; the scan only fills in a missing one.
        if (TextUtils.isEmpty(target.getMacAddress())) {
            target.setMacAddress(scanDevice.getMacAddress());
        }
        printLogMessage(getGeneralLogInfo(target.getMacAddress(), "connect device=" + target.getBroadcastID(), LogType.Connect_Device, null, true));
        GattClientManager.getInstance().createClient(target, ConnectionMode.Sync, new GattStateListener(this), null);
    }

    /**
     * Scanning stops once every measured device is connected; a cancelled reconnect starts it
     * again through restartDataSync.
     */
    private void checkScanPermission() {
        if (!isSyncing) {
            return;
        }
        for (LSDeviceInfo device : deviceMap.values()) {
            // Any device not in ConnectSuccess keeps the scan running. With no devices, the scan
            // stops at once.
            if (GattClientManager.getInstance().getConnectState(device.getMacAddress()) != LSConnectState.ConnectSuccess) {
                return;
            }
        }
        LSScanController.getInstance().stopSyncScan();
    }
}
