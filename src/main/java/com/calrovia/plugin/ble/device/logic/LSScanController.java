/*
 * Runs a repeating BLE scan cycle on its own HandlerThread for two independent listeners, the
 * search listener and the sync listener. Public start and stop calls post arg1 messages to
 * mScanHandler, so every change to isScanning runs on the scan thread. A start message opens a
 * window and schedules a stop message after SCANNING_TIME. Message 4 tells the sync listener and
 * posts restartTask after getPausesTime(), but only while a listener remains. Each hit is cached
 * under its colon-less upper-case MAC together with the time it was seen, then passed to each
 * listener that is set.
 */
package com.calrovia.plugin.ble.device.logic;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.plugin.ble.OnSearchingListener;
import com.calrovia.plugin.ble.data.IBManagerConfig;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.other.BleScanResults;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.link.BleScanCallback;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs LE scanning in windows of SCANNING_TIME with pauses between them, for the search listener
 * and for the sync side, and caches the last result of each device with the time it was seen.
 * mScanHandler takes arg1 1 (start a window), 2 (end the window), 3 (a scan result), 4 (the
 * window has ended).
 */
public class LSScanController extends BaseLinkManager {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * scan thread.
     */
    private static LSScanController instance;

    /**
     * Bound to scanThread's looper, so handleScanMessage, startWindow and handleScanResults all
     * run on that single thread in message order.
     */
    Handler mScanHandler;
    /**
     * "Search" while a search listener is set, otherwise "Sync"; logged only.
     */
    String mScanMode;

    private HandlerThread scanThread;
    /**
     * One callback object is used for every startScan and stopScan, so a stop always names the
     * scan that was started.
     */
    private final BleScanCallback scanCallback = new ScanResultCallback(this);
    /**
     * Posted after each pause; startScanning removes any pending copy so an explicit start does
     * not leave a second restart queued.
     */
    private final Runnable restartTask = new RestartScanTask(this);
    /**
     * Both listeners are volatile because callers set them on their own threads while the scan
     * thread reads them. Either one being non-null keeps the window cycle going.
     */
    private volatile OnSearchingListener searchListener;
    private volatile BleScanCallback syncListener;
    /**
     * True only from a successful startScan until message 2 stops it; it guards against double
     * starts and double stops.
     */
    private boolean isScanning;
    /**
     * Keyed by toKey, so "aa:bb:cc:dd:ee:ff" is stored as "AABBCCDDEEFF". Entries are written on
     * the scan thread and read from callers.
     */
    private final Map<String, BleScanResults> scanCache = new ConcurrentHashMap<String, BleScanResults>();
    /**
     * Holds the time each cached result was seen; it is always written and removed together with
     * scanCache.
     */
    private final Map<String, Long> scanCacheTime = new ConcurrentHashMap<String, Long>();

    private LSScanController() {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // running.
        this.scanThread = new HandlerThread("ScanHandler");
        this.scanThread.start();
        this.mScanHandler = new ScanHandler(this, this.scanThread.getLooper());
    }

    public static synchronized LSScanController getInstance() {
        if (instance == null) {
            instance = new LSScanController();
        }
        return instance;
    }

    /**
     * Devices already connected to or bonded with the system are reported first, then the scan
     * results.
     */
    public void startSearch(OnSearchingListener listener) {
        // The listener is set before startScanning so that mScanMode and the pause length reflect
        // a search. Connected and bonded devices are reported at once on the caller's thread.
        this.searchListener = listener;
        if (listener != null) {
            List<BluetoothDevice> connected = BluetoothController.getInstance().getConnectedDevices();
            if (connected != null) {
                for (BluetoothDevice device : connected) {
                    listener.onSystemConnectedDevice(device.getAddress(), device.getName());
                }
            }
            Set<BluetoothDevice> bonded = BluetoothController.getInstance().getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    listener.onSystemBondDevice(device);
                }
            }
        }
        // Called even for a null listener: with syncListener still set the cycle simply continues,
        // and with neither set startWindow does nothing.
        startScanning();
    }

    public void stopSearch() {
        this.searchListener = null;
        // Scanning only stops if no sync scan is active too.
        stopScanning();
    }

    /**
     * The sync scan shares the same windows as a search; when both are active, the shorter search
     * pause applies.
     */
    public void startSyncScan(BleScanCallback listener) {
        this.syncListener = listener;
        startScanning();
    }

    public void stopSyncScan() {
        this.syncListener = null;
        stopScanning();
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * The pause between two windows: short while the app searches, long while only syncing.
     */
    public long getPausesTime() {
        // Decided again on every call, so ending a search switches a running cycle to the long
        // pause from the next window on.
        return searchListener != null ? IBManagerConfig.MIN_PAUSES_TIME : IBManagerConfig.PAUSES_TIME;
    }

    /**
     * The last scan result of the device, or null when it was not seen within one window and
     * pause.
     */
    public Object getDeviceScanCache(String mac) {
        String key = toKey(mac);
        if (key == null || !scanCacheTime.containsKey(key)) {
            return null;
        }
        // The limit is one window plus the long pause, even while searching. For example, with a
        // 10 000 ms window and a 20 000 ms pause, a hit seen 31 000 ms ago returns null. Stale
        // entries are only ignored here; they are not removed.
        long age = System.currentTimeMillis() - scanCacheTime.get(key);
        if (age > IBManagerConfig.SCANNING_TIME + IBManagerConfig.PAUSES_TIME) {
            return null;
        }
        return scanCache.get(key);
    }

    /**
     * Time since the device was last seen in a scan, or "0" when it is not cached.
     */
    public String getDeviceScanCacheTime(String mac) {
        String key = toKey(mac);
        if (key == null || !scanCacheTime.containsKey(key)) {
            return "0";
        }
        // Unlike getDeviceScanCache, no age limit is applied, so an old entry still reports its
        // elapsed time.
        return UuidUtils.getElapsedTime(scanCacheTime.get(key));
    }

    public void removeScanCaching(String mac) {
        String key = toKey(mac);
        if (key == null) {
            return;
        }
        scanCache.remove(key);
        scanCacheTime.remove(key);
        printLogMessage(getGeneralLogInfo(mac, "remove scan caching=" + key, LogType.Scan_Caching, null, false));
    }

    private void startScanning() {
        this.mScanMode = searchListener != null ? "Search" : "Sync";
        // Dropping a queued restart here stops a later pause timer from opening a second window;
        // startWindow also ignores the message if a window is already open.
        this.mScanHandler.removeCallbacks(restartTask);
        Message msg = this.mScanHandler.obtainMessage();
        msg.arg1 = 1;
        this.mScanHandler.sendMessage(msg);
    }

    /**
     * With no listener left, pending restarts and results are dropped and the window ends now.
     */
    private void stopScanning() {
        // Another listener is still active, so the cycle keeps running and only the logged mode is
        // updated.
        if (searchListener != null || syncListener != null) {
            this.mScanMode = searchListener != null ? "Search" : "Sync";
            return;
        }
        // Clears the pending stop timer, any restartTask and any undelivered scan results before
        // queuing an immediate stop.
        this.mScanHandler.removeCallbacksAndMessages(null);
        Message msg = this.mScanHandler.obtainMessage();
        msg.arg1 = 2;
        this.mScanHandler.sendMessage(msg);
    }

    boolean handleScanMessage(Message msg) {
        switch (msg.arg1) {
            case 1:
                startWindow();
                break;
            case 2:
                // The guard makes a second stop (the window timer firing after a manual stop) do
                // nothing.
                if (isScanning) {
                    BluetoothController.getInstance().stopScan(scanCallback);
                    isScanning = false;
                    printLogMessage(getGeneralLogInfo(null, "stop scan,mode=" + mScanMode, LogType.Stop_Scan, null, true));
                    scanCallback.onScanFinished();
                }
                break;
            case 3:
                if (msg.obj instanceof BleScanResults) {
                    handleScanResults((BleScanResults) msg.obj);
                }
                break;
            case 4:
                // Copied to a local first because another thread may clear syncListener between
                // the null check and the call.
                BleScanCallback sync = syncListener;
                if (sync != null) {
                    sync.onScanFinished();
                }
                // With no listener left, no restart is posted and the cycle ends until
                // startScanning is called again.
                if (searchListener != null || syncListener != null) {
                    this.mScanHandler.postDelayed(restartTask, getPausesTime());
                }
                break;
            default:
                break;
        }
        // Returns true for every arg1, including unknown ones.
        return true;
    }

    private void startWindow() {
        // A start that arrives during an open window is dropped, so starting a sync scan
        // mid-search keeps the current window and its timer.
        if (isScanning || (searchListener == null && syncListener == null)) {
            return;
        }
        // If the scan fails to start, no stop timer is set and isScanning stays false;
        // onScanFinished is still called, so a failed start ends the same way a finished window
        // does.
        if (!BluetoothController.getInstance().startScan(scanCallback)) {
            printLogMessage(getGeneralLogInfo(null, "failed to start scan,mode=" + mScanMode, LogType.Start_Scan, null, false));
            scanCallback.onScanFinished();
            return;
        }
        isScanning = true;
        printLogMessage(getGeneralLogInfo(null, "start scan,mode=" + mScanMode, LogType.Start_Scan, null, true));
        Message msg = this.mScanHandler.obtainMessage();
        msg.arg1 = 2;
        // This delayed stop is what ends each window.
        this.mScanHandler.sendMessageDelayed(msg, IBManagerConfig.SCANNING_TIME);
    }

    /**
     * A hit whose advertised services name a known protocol goes on as an LSDeviceInfo; any other
     * hit goes on as the raw result.
     */
    private void handleScanResults(BleScanResults result) {
        String key = toKey(result.getAddress());
        // A hit without an address is neither cached nor reported.
        if (key == null) {
            return;
        }
        // The hit is cached before dispatch, even when no listener is set.
        scanCache.put(key, result);
        scanCacheTime.put(key, System.currentTimeMillis());
        LSDeviceInfo device = toDeviceInfo(result);
        // Local copies keep each listener non-null for its whole block even if a stop call clears
        // the field meanwhile.
        OnSearchingListener search = searchListener;
        if (search != null) {
            if (device != null) {
                search.onSearchResults(device);
            } else {
                search.onBluetoothDeviceFound(result.getDevice());
            }
        }
        BleScanCallback sync = syncListener;
        if (sync != null) {
            if (device != null) {
                sync.onDeviceFound(result.getAddress(), device);
            } else {
                sync.onScanResults(result);
            }
        }
    }

    private LSDeviceInfo toDeviceInfo(BleScanResults result) {
        if (result.getServiceUuids() == null) {
            return null;
        }
        LSProtocolType protocol = null;
        UUID service = null;
        // The first advertised UUID, in list order, with a known non-Unknown protocol wins; later
        // UUIDs are not checked.
        for (UUID uuid : result.getServiceUuids()) {
            LSProtocolType type = OtaFileManager.getInstance().getProtocolType(uuid);
            if (type != null && type != LSProtocolType.Unknown) {
                protocol = type;
                service = uuid;
                break;
            }
        }
        if (protocol == null) {
            return null;
        }
        LSDeviceInfo device = new LSDeviceInfo();
        device.setMacAddress(result.getAddress());
        // The broadcast ID uses the same colon-less upper-case form as toKey.
        device.setBroadcastID(result.getAddress().replace(":", "").toUpperCase());
        device.setDeviceName(result.getName());
        device.setProtocolType(protocol.toString());
        // The device type comes from the same service UUID that matched the protocol.
        device.setDeviceType(OtaFileManager.getInstance().getDeviceType(service).toString());
        return device;
    }

    private static String toKey(String mac) {
        // Null or empty MACs yield a null key, which every caller treats as "skip".
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        return mac.replace(":", "").toUpperCase();
    }
}
